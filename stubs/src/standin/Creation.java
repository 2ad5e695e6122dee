// The backend's stand-in: placeholder for the Creation calls (filled by its issue).
package standin;

final class Creation implements StandIn.Module {
    @Override public boolean handle(Call call) throws Exception {
        return false;
    }
}
