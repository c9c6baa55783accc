/**
 * One particle of a SkillEffect: a position, a velocity with its acceleration, the ticks it has
 * left, and its drawn size; the weather layer also uses radius and started.
 */
public final class SkillParticle {
    int x;
    int y;
    int dx;
    int dy;
    int accel;
    int life;
    int size;
    int radius;
    boolean started;
}
