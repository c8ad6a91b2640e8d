package com.zalmerix.slingshot.ntl;

/**
 * Describes one field of an Element: its owner, name and type code (1 = integer, 3 = string,
 * 6 = linked list), and for a linked list a default instance of its element type.
 */
final public class ElementDescriptor {
    public final Element owner;
    public final String name;
    public final int type;
    public final Element listDefault;

    public ElementDescriptor(Element owner, String name, int type) {
        this(owner, name, type, null);
    }

    public ElementDescriptor(Element owner, String name, int type, Element listDefault) {
        this.owner = owner;
        this.name = name;
        this.type = type;
        this.listDefault = listDefault;
    }
}
