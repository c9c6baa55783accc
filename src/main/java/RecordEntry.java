/**
 * One script variable: declared by script command 7, set by 8, tested by 9, and saved by value in
 * declaration order.
 */
public final class RecordEntry {
    String name;
    int value;
}
