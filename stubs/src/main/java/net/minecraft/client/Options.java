// Stand-in for Minecraft's net.minecraft.client.Options, written from the mod's calls.
package net.minecraft.client;

public class Options {
    public static final int HOST_MOUSE_LEFT = -1;
    public static final int HOST_MOUSE_RIGHT = -2;

    /** keyJump (space). */
    public final KeyMapping f_92089_ = new KeyMapping(32);
    /** keyShift (left shift). */
    public final KeyMapping f_92090_ = new KeyMapping(340);
    /** keyUse (right mouse button). */
    public final KeyMapping f_92095_ = new KeyMapping(HOST_MOUSE_RIGHT);
    /** keyAttack (left mouse button). */
    public final KeyMapping f_92096_ = new KeyMapping(HOST_MOUSE_LEFT);

    /** Host: the field of view option, in degrees. */
    public final double hostFov = 70.0;

    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** getCameraType(). */
    public CameraType m_92176_() { return cameraType; }

    /** setCameraType(type). */
    public void m_92157_(CameraType type) { this.cameraType = type; }

    public KeyMapping[] hostKeyMappings() { return new KeyMapping[] {f_92089_, f_92090_, f_92095_, f_92096_}; }
}
