// Stand-in for the billing service: nothing is bought here, so the user is not premium. Only a
// test's own call sets it.
package premium;

public final class PremiumStatus {
    private static boolean active;

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }
}
