/**
 * Holds one element of a singly linked list: coordinates x and y, five other int values and a
 * labels array, all set once by the constructor. Only next is non-final, so nodes can be relinked
 * while their field values stay fixed.
 */
public final class Node {

    public Node next;
    public final int y;
    public final int fileNumOrWidth;
    public final int x;
    public final int frameOrShowLines;
    public final int numLines;

    public final int image;
    public final int drawBits;

    public final String[] labels;

    public Node(Node next, int x, int y, int fileNumOrWidth, int frameOrShowLines, int numLines, int image, int drawBits,
            String[] labels) {
        this.next = next;
        this.x = x;
        this.y = y;
        this.fileNumOrWidth = fileNumOrWidth;
        this.frameOrShowLines = frameOrShowLines;
        this.numLines = numLines;
        this.image = image;
        this.drawBits = drawBits;
        this.labels = labels;

    }

}
