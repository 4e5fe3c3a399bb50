// Stand-in for Minecraft's net.minecraft.client.particle.Particle, written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Tracks a particle's position, velocity, age and lifetime and steps them each tick.
 */
public abstract class Particle {
    private final ClientLevel level;
    private boolean removed;

    /** x. */
    protected double f_107212_;
    /** y. */
    protected double f_107213_;
    /** z. */
    protected double f_107214_;
    /** xd. */
    protected double f_107215_;
    /** yd. */
    protected double f_107216_;
    /** zd. */
    protected double f_107217_;
    /** age. */
    protected int f_107224_;
    /** lifetime. */
    protected int f_107225_;
    /** gravity. */
    protected float f_107226_;
    /** alpha. */
    protected float f_107230_ = 1.0F;
    /** hasPhysics. */
    protected boolean f_107219_ = true;
    /** friction. */
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        this.f_107225_ = (int) (4.0F / ((float) Math.random() * 0.9F + 0.1F));
    }

    /**
     * Keeps the velocity as given, unlike Minecraft, which adds random jitter to it and rescales
     * it.
     */
    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    /** tick(): ages, then falls by its gravity, moves and slows by its friction; removed once its lifetime is reached. */
    public void m_5989_() {
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04 * f_107226_;
        // Moves straight through blocks and ignores hasPhysics, unlike Minecraft, which collides
        // and slows the particle on the ground.
        f_107212_ += f_107215_;
        f_107213_ += f_107216_;
        f_107214_ += f_107217_;
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
    }

    /** getRenderType(). */
    public abstract ParticleRenderType m_7556_();

    /** getLightColor(partialTick). */
    protected int m_6355_(float partialTick) { return 0; }

    /** remove(). */
    public void m_107274_() { this.removed = true; }

    /** isAlive(). */
    public boolean m_107276_() { return !removed; }

    public ClientLevel hostLevel() { return level; }

    public double hostX() { return f_107212_; }

    public double hostY() { return f_107213_; }

    public double hostZ() { return f_107214_; }

    public int hostAge() { return f_107224_; }

    public int hostLifetime() { return f_107225_; }

    public float hostAlpha() { return f_107230_; }

    public int hostLightColor() { return m_6355_(1.0F); }
}
