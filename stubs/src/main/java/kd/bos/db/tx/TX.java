package kd.bos.db.tx;

// Stand-in for the host platform: transactions.
public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
