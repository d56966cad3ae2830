package jp.valdefen.libs.sound;

/**
 * Told when a {@link SoundUnLoadTask} has unloaded every slot.
 */
public interface SoundUnLoadTaskCallback {
	/** Called on the main thread after every slot was unloaded. */
	void onUnloadSoundSuccess(SoundUnLoadTask task);
}
