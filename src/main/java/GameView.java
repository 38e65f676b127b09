/*
 * Runs the title intro, the main menu and its text screens, and hands control to a GameScreen for
 * play. A thread started in the constructor drives this through shared fields. run advances phase
 * from key flags kept in the DialogueView hud, and paint draws whatever phase, fadeOut and visible
 * say. paint also counts introTicks down, which run waits on before building hud, and loaded is
 * set only after hud exists. visible selects the menu loop, gameActive the play loop, and clearing
 * runningGame ends both and calls game.quit.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameView extends FullCanvas implements Runnable {
	public game game;
	public GameScreen currentGame;
	public boolean loaded = false;
	public boolean runningGame = true;
	public boolean visible = true;
	public SpriteImage cursorSprite;
	public SpriteImage heroImage;
	public SpriteImage menuSprite = null;
	public MapScroller map = null;
	public int introTicks = 8;
	public int creditsScroll;
	public int frameCount = 0;
	public boolean gameActive = false;
	public DialogueView hud = null;
	public boolean unlocked;
	public boolean fadeOut;
	public boolean painting;
	public int dialogueIndex;
	/**
	 * Menu state shared by run and paint: 0 to 5 are menu entries, 6 and 7 lead into a new game, 9
	 * follows a finished game, 10 scrolls lines after a help request, 20 pages text and 40 lists
	 * lines.
	 */
	public int phase = 0;
	public int[] menuIcons = { 0, 1, 2, 3, 3, 4, 5 };
	public int[] bobPattern = { 1, 2, 4, 6, 8, 9, 9, 8, 7, 6, 5, 4, 3, 2 };

	public GameView(game app) {
		this.game = app;

		// The thread begins in run, which only calls repaint until paint has ticked introTicks
		// down to zero.
		new Thread(this).start(); // Prepare thread
		cursorSprite = new SpriteImage(28585, 4, 1, true);

		heroImage = new SpriteImage("/gfx/hero.png", 1, 1, true);
		menuSprite = new SpriteImage("/gfx/menu.png", 11, 1, true);
	}

	/**
	 * Requests garbage collection and forwards to game.destroyApp, whose body in game is empty.
	 */
	public final void hideNotify() {
		System.gc();
		game.destroyApp(false);
	}

	/**
	 * Key events go to hud, which holds the flags run reads; before run creates hud they are
	 * dropped.
	 */
	public final void keyPressed(int keyCode) {
		if (hud != null) {
			hud.keyPressed(keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		if (hud != null) {
			hud.keyReleased(keyCode);
		}
	}

	public final void paint(Graphics g) { // This method repeatedly gets called
		painting = true;

		// introTicks starts at 8, so the white screen and first background are drawn on the first
		// paint only; the next six paints just count down and the eighth draws sp.png.
		if (introTicks == 8) { // Title screen 1
			g.setClip(0, 0, 176, 208); // Clear screen
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 176, 208);

			SpriteImage nbg = new SpriteImage(25236, 1, 1, true); // Load bg

			nbg.draw(g, 0, 0);
			System.gc();
		}

		if (introTicks != 0) { // Wait for intro to finish
			introTicks--;

			if (introTicks == 0) {
				SpriteImage nbg = new SpriteImage("/gfx/sp.png", 1, 1, true);

				if (nbg.loaded) {
					nbg.draw(g, 0, 0);
				}

				System.gc();
			}

			painting = false;
			return;
		}

		// Nothing more is drawn until run has created the hud, which the drawing below
		// dereferences.
		if (!loaded) {
			return;
		}

		if (visible == true) {
			heroImage.draw(g, 0, 0);

			if (fadeOut) {
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);

				hud.drawDialogueLine(g, 0, 0, 376, 3);
				painting = false;

				return;
			}

			if (phase <= 5) {
				int iconY = 22;

				// Rows are 30 pixels apart from y=22. Entry 1 is skipped unless unlocked, and
				// entry 3 takes no row because its -30 cancels the +30. When locked, entries 0, 2,
				// 4 and 5 land at y=22, 52, 82 and 112; when unlocked, entry 0 shows menuIcons[6].
				for (int i = 0; i < 6; i++) {
					if (!unlocked && i == 1) {
						i++;
					}

					if (i == 3) {
						iconY -= 30;
					} else if ((i == 0) && unlocked) {
						menuSprite.drawFrameAligned(g, 0, iconY, menuIcons[6], 2);
					} else {
						menuSprite.drawFrameAligned(g, 0, iconY, menuIcons[i], 2);
					}

					if (phase == i) {
						// frameCount 17 gives index 17 % 14 = 3 and bob 6, so the two cursor
						// frames sit at x=37 and x=23, mirrored around x=30.
						int bob = bobPattern[(frameCount % bobPattern.length)];
						cursorSprite.drawFrame(g, bob + 1 + 30, iconY, 3);
						cursorSprite.drawFrameAligned(g, -bob - 1 + 30, iconY, 0, 8);
					}

					iconY += 30;
				}

				hud.drawDialogueLine(g, 1, -1, 392, Graphics.BOTTOM);
			}

			if (phase == 6) {
				g.setClip(0, 0, 176, 208); // Clear screen
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 208);

				menuSprite.drawFrameAligned(g, 0, 0, 1, 3);

				hud.drawDialogueLine(g, 1, -1, 0, Graphics.BOTTOM);

				hud.drawDialogueLine(g, -1, -1, 371, Graphics.BOTTOM | Graphics.RIGHT);
			}

			if (phase == 10) {
				final int offset = 26 * hud.lineHeight + 208;

				if (creditsScroll <= offset) {
					int y = 0;

					for (int i = 477; i <= 477 + 25; i++) {
						hud.drawDialogueLine(g, 0, 208 - creditsScroll + y, i, 2);
						y += hud.lineHeight;
					}

					creditsScroll++;
				} else {
					hud.drawDialogueLine(g, 0, 40, 405, 2);
					hud.drawDialogueLine(g, 0, 55, 406, 2);
				}

				hud.drawDialogueLine(g, 1, -1, 392, Graphics.BOTTOM);
			}

			if (phase == 20) {
				g.setClip(0, 0, 176, 208);
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 208);

				hud.drawDialogueLine(g, 0, 8, 381, 2);

				int y = 42;

				// Five pages of seven lines: page dialogueIndex starts at id 426 + 7 *
				// dialogueIndex, so page 2 shows 440 to 446.
				if (dialogueIndex < 5) {
					for (int i = 0; i < 7; i++) {
						hud.drawDialogueLine(g, 0, y, 426 + (dialogueIndex * 7) + i, 2);
						y += hud.lineHeight + 3;
					}
				}
			}

			if (phase >= 40 && phase <= 44) {
				g.setClip(0, 0, 176, 208);
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 208);

				if (phase == 40) {
					int y = 22;

					for (int i = 393; i <= 404; i++) {
						hud.drawDialogueLineAt(g, 20, y, i);
						y += 18;
					}
				}
			}
		}

		// Read into a local once, so a null stored by run after the check cannot reach the call.
		GameScreen screen = currentGame;
		if (gameActive && (screen != null)) {
			screen.paint(g);
		}

		painting = false;
		frameCount++;
	}

	public final void run() { // Intro, loading and menu loop in a separate thread
		while (introTicks != 0) {
			repaint();
			sleep(50); // Do that until program start
		}

		sleep(400); // ...then wait a bit using timer...

		hud = new DialogueView(176, 208);
		sleep(200);

		for (int i = 1; i <= 5; i++) {
			new StringBuffer("/level/qfa").append(i).append(".mid").toString();
		}
		loaded = true;

		SaveData saveData = new SaveData();

		// Slot 1 must hold exactly 1971, and slot 2 equal to 0 turns music back off.
		if (saveData.getNumber(1) == 1971) { // Unlock value stored in the save data
			unlocked = true;
			hud.musicEnabled = true;

			if (saveData.getNumber(2) == 0) {
				hud.musicEnabled = false;
			}
		}

		map = new MapScroller(176, 208, 8); // Setup MapScroller engine

		hud.playMusic(0);

		try {
			while (runningGame) { // Main loop as long as program is running
				while (visible) {
					// Arrow flags and digit keys 2, 8 and 5 act alike; they are cleared after each
					// 50 ms tick, so one press moves the menu one step.
					final boolean up = hud.upPressed | hud.digitKeysHeld[2];
					final boolean down = hud.downPressed | hud.digitKeysHeld[8];
					final boolean fire = hud.softKeyOneHeld | hud.digitKeysHeld[5];

					// Up and down cycle through entries 0, 1 (only when unlocked), 2, 4 and 5; up
					// from 0 goes to 5 and down from 5 goes to 0.
					switch (phase) {
					case 0:
						if (up) {
							phase = 5;
						}
						if (down) {
							if (unlocked) {
								phase = 1;
							} else {
								phase = 2;
							}
						}
						if (fire) {
							if (unlocked) {
								// A black frame is shown and given 80 ms before building GameScreen
								// blocks this thread.
								fadeOut = true;
								repaint();
								sleep(80);

								currentGame = new GameScreen(176, 208, hud, this, map, true);

								fadeOut = false;
								visible = false;
								gameActive = true;
							} else {
								phase = 7;
							}
						}
						break;
					case 1:
						if (fire) {
							phase = 6;
						}

						if (up) {
							phase = 0;
						}
						if (down) {
							phase = 2;
						}
						break;
					case 2:
						if (up) {
							if (unlocked) {
								phase = 1;
							} else {
								phase = 0;
							}
						}
						if (down) {
							phase = 4;
						}
						if (fire) {
							dialogueIndex = 0;
							phase = 20;
						}
						break;
					case 3:
					case 4:
						if (up) {
							phase = 2;
						}
						if (down) {
							phase = 5;
						}
						if (fire) {
							phase = 40;
						}
						break;
					case 5: // Exit
						if (up) {
							phase = 4;
						}
						if (down) {
							phase = 0;
						}
						if (fire) {
							runningGame = false;
							visible = false;
						}
						break;
					case 6:
						if (hud.softKeyTwoHeld) {
							hud.softKeyTwoHeld = false;
							phase = 1;
						}
						if (fire) {
							phase = 7;
						}
						break;
					// Reached by fire on entry 0 while locked or on screen 6; the GameScreen is
					// built on this tick with its flag false.
					case 7:
						fadeOut = true;
						repaint();
						sleep(80);

						currentGame = new GameScreen(176, 208, hud, this, map, false);

						visible = false;
						gameActive = true;
						fadeOut = false;
						break;
					// Slot 1 is read again from a fresh SaveData, so a value of 1971 stored since
					// startup unlocks the menu before the cursor moves to entry 5.
					case 9:
						if (unlocked == false) {
							SaveData s = new SaveData();

							if (s.getNumber(1) == 1971) {
								unlocked = true;
							}
						}

						phase = 5;
						break;
					case 10:
						if (fire) {
							phase = 0;
						}
						break;
					case 20:
						if (down) {
							dialogueIndex++;

							if (dialogueIndex == 5) {
								phase = 2;
							}
						}

						if (up) {
							if (dialogueIndex != 0) {
								dialogueIndex--;
							}
						}
						break;
					case 40:
						if (fire) {
							phase = 4;
						}
						break;
					}

					hud.softKeyOneHeld = hud.digitKeysHeld[5] = false;
					hud.upPressed = hud.digitKeysHeld[2] = hud.downPressed = hud.digitKeysHeld[8] = false;

					repaint();
					sleep(50);
				}

				// update runs once per 50 ms tick; false returns to the menu at phase 9, while
				// helpRequested returns to phase 10 with the scroll reset.
				while (gameActive) {
					if (currentGame != null) {
						if (currentGame.update() == false) {
							// Dispose GameScreen engine
							gameActive = false;
							currentGame = null;
							System.gc();
							sleep(100);

							// Show menu and do related stuff
							visible = true;
							phase = 9;
						} else if (currentGame.helpRequested) {
							gameActive = false;
							currentGame = null;
							System.gc();
							sleep(100);

							// Show menu and do related stuff
							visible = true;
							creditsScroll = 0;
							phase = 10;
						}
					}

					repaint();
					sleep(50);
				}

				repaint();
				sleep(50);
			}
		} catch (Exception e) {
			// An exception in either loop drops map and GameScreen resources and flushes and
			// closes the GameScreen's save data before quitting.
			map.buffer = null;

			for (int i = 0; i < map.images.length; i++) {
				map.images[i] = null;
			}

			map.data = null;
			System.gc();

			map = null;
			System.gc();
			currentGame.map = null;
			currentGame.tileSprite = null;
			currentGame.playerSprite = null;
			currentGame.chestInventories = null;
			currentGame.battle = null;

			System.gc();
			sleep(1000);
			currentGame.saveData.flush();
			currentGame.saveData.close();
		}

		game.quit();
	}

	/**
	 * An interrupt only ends the sleep early; callers carry on.
	 */
	public static void sleep(final int sleeptime) {
		try {
			Thread.sleep(sleeptime);
		} catch (final InterruptedException ie) {
		}
	}
}
