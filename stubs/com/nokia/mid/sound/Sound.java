/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The game names the type in
 * SoundListener and calls none of its members.
 */
package com.nokia.mid.sound;

public class Sound {
}
