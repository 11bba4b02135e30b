/*
 * Generic tree level that holds an array of child nodes plus prefix-sum start offsets. A character
 * position maps to a child by binary search, and the level's length is the sum of its children's
 * lengths. Construction claims each child by setting the child's parent field to this level.
 */
package se.synenia.media.reader.reader;

import java.lang.reflect.Array;

public abstract class DocumentLevel<ParentType extends DocumentLevel, ChildType extends DocumentNode, NodeContentType>
        extends DocumentNode<ParentType, NodeContentType> {

    public final ChildType[] nodes;
    public final int[] startPositions;

    public DocumentLevel(Class<ChildType> nodeClass, ChildType[] nodes) {
        if (nodes == null) {
            this.nodes = (ChildType[]) Array.newInstance(nodeClass, 0);
        } else {
            this.nodes = nodes;
        }
        // One extra slot holds the total length: child lengths 3 and 4 give [0, 3, 7], so length()
        // is 7.
        startPositions = new int[this.nodes.length + 1];

        startPositions[0] = 0;
        for (int i = 0; i < this.nodes.length; i++) {
            this.nodes[i].parent = this;
            startPositions[i + 1] = startPositions[i] + this.nodes[i].length();
        }
    }

    @Override
    public int length() {
        return startPositions[startPositions.length - 1];
    }

    public ChildType nodeAtIndex(int index) {
        return nodes[index];
    }

    /**
     * Out-of-range positions clamp. With starts [0, 3, 7], position 5 moves low to 1 and returns
     * 1, any position of 7 or more also returns 1, and negatives return 0. A level with no
     * children returns 0.
     */
    public int nodeIndexAtPosition(int position) {
        int low = 0;
        int high = nodes.length - 1;

        while (high > low) {
            int mid = (low + high) / 2;
            int startPos = startPositions[mid];
            int endPos = startPositions[mid + 1];

            if (position >= startPos && position < endPos) {
                return mid;
            } else if (position < startPos) {
                high = mid;
            }
            if (position >= endPos) {
                if (mid == low) {
                    low = high;
                } else {
                    low = mid;
                }
            }
        }
        return low;
    }

    @Override
    public String text() {
        StringBuilder stringBuilder = new StringBuilder();
        if (nodes != null) {
            for (ChildType node : nodes) {
                stringBuilder.append(node.text());
            }
        }

        return stringBuilder.toString();
    }
}
