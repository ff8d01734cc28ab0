package audio.player;

import com.uvc.utils.UVCLogger;

import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * Plays a sound resource (a WAV or AU file) through javax.sound; the clip is freed once it ends.
 */
public class SoundPlayer {

	public static void play(URL sound){
		if(sound == null){
			return;
		}
		try(AudioInputStream stream = AudioSystem.getAudioInputStream(sound)){
			Clip clip = AudioSystem.getClip();
			clip.addLineListener(event -> {
				if(event.getType() == LineEvent.Type.STOP){
					clip.close();
				}
			});
			clip.open(stream);
			clip.start();
		}catch(Exception e){
			UVCLogger.log(e, "SoundPlayer: " + sound, false);
		}
	}
}
