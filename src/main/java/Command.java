/**
 * A script command: its type (the id) and the script ids to run on success and on failure.
 */
public class Command extends Identified {
    int confirmId;
    int cancelId;

    Command(int type, int confirmId) {
        super(type);
        this.confirmId = confirmId;
    }
}
