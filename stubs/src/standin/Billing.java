// The backend's stand-in: placeholder for the Billing calls (filled by its issue).
package standin;

final class Billing implements StandIn.Module {
    @Override public boolean handle(Call call) throws Exception {
        return false;
    }
}
