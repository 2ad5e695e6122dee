// The backend's stand-in: placeholder for the voice cloning and voice design calls (filled by its issue).
package standin;

final class Clones implements StandIn.Module {
    @Override public boolean handle(Call call) throws Exception {
        return false;
    }
}
