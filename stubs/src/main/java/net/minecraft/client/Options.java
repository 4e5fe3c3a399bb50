// Stand-in for Minecraft's net.minecraft.client.Options, written from the mod's calls.
package net.minecraft.client;

public class Options {
    /** keyJump. */
    public final KeyMapping f_92089_ = new KeyMapping();
    /** keyShift. */
    public final KeyMapping f_92090_ = new KeyMapping();
    /** keyUse. */
    public final KeyMapping f_92095_ = new KeyMapping();
    /** keyAttack. */
    public final KeyMapping f_92096_ = new KeyMapping();

    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** getCameraType(). */
    public CameraType m_92176_() { return cameraType; }

    /** setCameraType(type). */
    public void m_92157_(CameraType type) { this.cameraType = type; }
}
