public final class Node {

    public Node next;
    public final int start;
    public final int end;
    public final int kind;
    public final int depth;
    public final int weight;

    public final int order;
    public final int limit;

    public final String[] labels;

    public Node(Node next, int kind, int start, int end, int depth, int weight, int order, int limit, String[] labels) {
        this.next = next;
        this.kind = kind;
        this.start = start;
        this.end = end;
        this.depth = depth;
        this.weight = weight;
        this.order = order;
        this.limit = limit;
        this.labels = labels;

    }

}
