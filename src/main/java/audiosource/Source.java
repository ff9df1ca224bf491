package audiosource;

/**
 * An audio source that PlayerControl.setSource takes.
 */
public interface Source {
}
