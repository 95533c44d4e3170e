/*
 * Told once SoundUnLoadTask has unloaded every slot without an error.
 */
package jp.valdefen.libs.sound;

/**
 * 全スロットのアンロード完了を受け取る
 */
public interface SoundUnLoadTaskCallback {
	void onUnloadSoundSuccess(SoundUnLoadTask soundUnLoadTask);
}
