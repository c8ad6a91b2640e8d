/*
 * Lets generic code list, read and write an element's fields without knowing the element's
 * concrete type. Values are read back as strings or as arrays of child elements. Each setter is
 * typed, so a call whose type does not fit the named field can throw ElementException.
 */
package com.zalmerix.slingshot.ntl;

/**
 * Generic access to the fields of an encodable type by name or by index in getElementNames()
 * order; genericDupe casts dupe() to this type.
 */
public interface Element {
    Element genericDupe();

    String[] getElementNames();

    String getElementValue(int i);

    String getElementValue(String name);

    ElementDescriptor[] getElements();

    Element getLListDefaultInstance(int i);

    Element getLListDefaultInstance(String name);

    Element[] getLListElementValue(int i);

    Element[] getLListElementValue(String name);

    /**
     * In galritix_unregister_req, the key prefix is added to field names for ACL lookups, and the
     * name prefix is added to names in error messages.
     */
    void setACL(AccessControlList acl, String prefixKey, String prefixName) throws IllegalAccessException;

    void setDataElement(int i, byte[] data) throws ElementException;

    void setDataElement(String name, byte[] data) throws ElementException;

    void setDataPtrElement(int i, byte[] data) throws ElementException;

    void setDataPtrElement(String name, byte[] data) throws ElementException;

    void setIntegerElement(int i, int value) throws ElementException;

    void setIntegerElement(String name, int value) throws ElementException;

    void setLListElement(int i, Element[] elements) throws ElementException;

    void setLListElement(String name, Element[] elements) throws ElementException;

    void setStringElement(int i, String value) throws ElementException;

    void setStringElement(String name, String value) throws ElementException;

    void setStringPtrElement(int i, String value) throws ElementException;

    void setStringPtrElement(String name, String value) throws ElementException;
}
