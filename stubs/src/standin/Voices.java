// The backend's stand-in: placeholder for the Voices calls (filled by its issue).
package standin;

final class Voices implements StandIn.Module {
    static final int CHAR_LIMIT = 5000;

    @Override public boolean handle(Call call) throws Exception {
        return false;
    }
}
