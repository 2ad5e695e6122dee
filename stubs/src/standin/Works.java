// The backend's stand-in: placeholder for the Works calls (filled by its issue).
package standin;

final class Works implements StandIn.Module {
    @Override public boolean handle(Call call) throws Exception {
        return false;
    }
}
