package command;

/**
 * A command with a name for logs and for telling its requests apart. Implementations give the name
 * through either method; the other one answers the same.
 */
public interface NamedCommand {

    default String getName() {
        return getClass().getSimpleName();
    }

    default String commandName() {
        return getName();
    }
}
