/*
 * One-method callback interface; implementers receive a path string through doSave.
 */
package life.knowledge4.videotrimmer.interfaces;

public interface ISaveVideo {
    void doSave(String path);
}
