/*
 * Holds one element for a linked list, with package-visible links to the neighbouring nodes and to
 * the owning list.
 */
package com.taldato.bailingvideo.engine.binstack.util;

public class BinLinkedNode<K> {
    BinLinkedNode<K> previous;

    BinLinkedNode<K> next;

    BinLinkedList<K> list;

    private K _object;

    public BinLinkedNode(K object) {
        _object = object;
    }

    public K object() {
        return _object;
    }

}
