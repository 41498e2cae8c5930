/*
 * Stand-in for com.ms.win32.Winmm, the Windows multimedia class of Microsoft's
 * Java VM, which cannot be had here: PlaySound hands the file to javax.sound.sampled.
 */
package com.ms.win32;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class Winmm {

	/**
	 * Start playing a sound file; any failure is thrown to the caller.
	 * @param pSound file name
	 * @param pModule module handle, not used
	 * @param pFlags play flags, always asynchronous here
	 */
	public static void PlaySound(String pSound, int pModule, int pFlags) throws Exception {
		// Win32 PlaySound returns FALSE on failure and honours pFlags. This stub ignores pModule
		// and pFlags and throws instead.
		AudioInputStream in = AudioSystem.getAudioInputStream(new File(pSound));
		Clip clip = AudioSystem.getClip();
		clip.open(in);
		clip.start();
	}
}
