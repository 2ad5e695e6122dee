// The backend's stand-in: placeholder for the Toolbox calls (filled by its issue).
package standin;

final class Toolbox implements StandIn.Module {
    @Override public boolean handle(Call call) throws Exception {
        return false;
    }
}
