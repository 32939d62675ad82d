/*
 * Keeps nodes in a doubly linked chain with first and last pointers and a running size. Each node
 * records the list that owns it, which lets addLast refuse a node still linked elsewhere and lets
 * remove ignore a node of another list, both without walking the chain.
 */
package com.taldato.bailingvideo.engine.binstack.util;

/**
 * A doubly linked list of BinLinkedNode in insertion order. A node belongs to at most one list at
 * a time; adding and removing are constant-time. Not thread-safe: the caller synchronizes.
 */
public class BinLinkedList<K> {
    private BinLinkedNode<K> first;

    private BinLinkedNode<K> last;

    private int size;

    /**
     * Appends the node at the end. A node already in a list throws IllegalStateException.
     */
    public void addLast(BinLinkedNode<K> node) {
        // Without this check a node moved between lists would leave the old list's links still
        // pointing at it.
        if (node.list != null) {
            throw new IllegalStateException("node already belongs to a list");
        }
        node.list = this;
        node.previous = last;
        node.next = null;
        if (last == null) {
            first = node;
        } else {
            last.next = node;
        }
        last = node;
        size++;
    }

    /**
     * Unlinks the node; returns false when it is not in this list.
     */
    public boolean remove(BinLinkedNode<K> node) {
        if (node == null || node.list != this) {
            return false;
        }
        // A node with no previous is the head, so the head moves to its successor; likewise a node
        // with no next hands the tail to its predecessor, and removing the only node empties both.
        if (node.previous == null) {
            first = node.next;
        } else {
            node.previous.next = node.next;
        }
        if (node.next == null) {
            last = node.previous;
        } else {
            node.next.previous = node.previous;
        }
        // Clearing the links and the owner lets the node be added to a list again later.
        node.previous = null;
        node.next = null;
        node.list = null;
        size--;
        return true;
    }

    /**
     * The oldest node still in the list, or null when it is empty.
     */
    public BinLinkedNode<K> getFirst() {
        return first;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
