/*
 * Holds a PDF dictionary as two parallel Hashtables. The entries table keeps keys in their
 * original case and drives writing, equality, copying and iteration. The lowerCaseEntries table
 * maps lowercased keys to the same value objects for case-insensitive lookup. put, removeKey and
 * removeExact update both tables, set or clear the parent link of composite values, and call
 * markChanged. Resolving against a mappings table either rewrites this instance (resolveInPlace*)
 * or a shallow copy (resolveWith*). mergeFrom and the static merge fill in keys this dictionary
 * lacks, and the reference cursor walks entries depth-first through nested composites.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.logging.ErrorLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class PdfDictionary extends PdfCompositeObject {
    /**
     * String keys in their original case, mapped to PdfObject values.
     */
    protected Hashtable entries;
    /**
     * Lowercased key to the same value object. When two keys differ only in case, both stay in
     * entries but only the one stored last is reachable here.
     */
    protected Hashtable lowerCaseEntries;
    /**
     * When false, write hands a null SecurityContext to every value instead of the caller's.
     */
    private boolean encryptOnWrite = true;

    public PdfDictionary() {
        entries = new Hashtable();
        lowerCaseEntries = new Hashtable();
    }

    /**
     * Uses the caller's table itself as entries, so later changes through either side are shared.
     * Unlike put, this does not set parent links on composite values, and every key must be a
     * String or the cast below throws ClassCastException.
     */
    public PdfDictionary(Hashtable items) {
        this.entries = items;

        //make a table of lowercase keys for case insensitive key access
        String k;
        lowerCaseEntries = new Hashtable();
        for (Enumeration enumerator = items.keys(); enumerator.hasMoreElements(); ) {
            k = (String) enumerator.nextElement();
            lowerCaseEntries.put(k.toLowerCase(), items.get(k));
        }
    }

    @Override
    public PdfResolvable resolveWith(Hashtable mappings) throws PDFException {
        return resolveWithPrefix(mappings, "");
    }

    /**
     * Works on a shallow copy so this dictionary keeps its own values. The copy becomes the parent
     * of any resolved composite children and has the collision key removed, while this instance is
     * untouched.
     */
    @Override
    public PdfResolvable resolveWithPrefix(Hashtable mappings, String collisionKey) throws PDFException {
        PdfDictionary dictionary = (PdfDictionary) shallowCopy(); //not inPlace!
        dictionary.resolveInPlaceWithPrefix(mappings, collisionKey);
        return dictionary;
    }

    /**
     * Wraps the value in a new reference created against this dictionary and stores the reference,
     * returning it to the caller.
     */
    public PdfReference putRef(String key, PdfObject value) throws PDFException {
        PdfReference entry = PdfReference.createReference(this, value);
        put(key, entry);
        return entry;
    }

    /**
     * Copies into this dictionary each key of otherDictionary that is absent here, ignoring case.
     * When both sides hold dictionaries under a key it recurses; any other existing value is kept.
     * Example: this {A:1, D:{X:1}} merged with {B:2, D:{Y:2}} becomes {A:1, B:2, D:{X:1, Y:2}}.
     */
    public void mergeFrom(PdfDictionary otherDictionary,
                          Hashtable mappings) throws PDFException {
        if (otherDictionary == null) return;

        Object key;
        PdfObject val1, val2, val3;

        for (Enumeration enumerator = otherDictionary.entries.keys(); enumerator.hasMoreElements(); ) {
            key = enumerator.nextElement();

            if ((val1 = getResolved((String) key)) == null) {
                // val2 is the other side's resolved value. val3 is its stored form, checked only
                // to learn whether the other dictionary held the value through a reference.
                val2 = otherDictionary.getResolvedExact((String) key);
                val3 = (!otherDictionary.hasKey((String) key) ? null : otherDictionary.getIgnoreCase((String) key));

                // A dictionary is shallow-copied before resolveInPlace so the resolved values land
                // in the copy's tables and not in otherDictionary's child; arrays are likewise
                // copied before their references are resolved.
                if (val2 instanceof PdfDictionary) {
                    val2 = ((PdfDictionary) val2).shallowCopy();
                    ((PdfDictionary) val2).resolveInPlace(mappings);
                } else if (val2 instanceof PdfArray) {
                    val2 = ((PdfArray) val2).shallowCopy();
                    ((PdfArray) val2).resolveReferences(mappings);
                }

                // A value the other side held indirectly stays indirect here: putRef stores a new
                // reference to the resolved value.
                if (val3 instanceof PdfReference) {
                    putRef((String) key, val2);
                } else {
                    if (val2 instanceof PdfResolvable) {
                        // The value is passed through the document's resolveReferences only when
                        // this dictionary has an owning document.
                        if (getDocument() != null)
                            getDocument().resolveReferences(val2, mappings);
                    }

                    put((String) key, val2);
                }
            } else if (val1 instanceof PdfDictionary) {
                val2 = otherDictionary.getResolvedExact((String) key);
                if (val2 instanceof PdfDictionary)
                    ((PdfDictionary) val1).mergeFrom((PdfDictionary) val2, mappings);
            }
        }

        // Called even when no key was added.
        markChanged();
    }

    /**
     * Emits <<, then one line per entry as /Name value, then >>. Order follows Hashtable
     * enumeration, not insertion. The decrypter and the object number and generation are passed
     * unchanged to each value's write.
     */
    @Override
    public void write(CountingOutputStream out, SecurityContext decrypter, int objectNumber, int generation) throws IOException, PDFException {
        out.writeString(PdfOperator.DICT_START + "\n");

        if (!encryptOnWrite) decrypter = null;

        Object key;
        PdfObject value;
        for (Enumeration enumerator = entries.keys(); enumerator.hasMoreElements(); ) {
            key = enumerator.nextElement();
            value = (PdfObject) entries.get(key);

            // An entry whose value resolves to null is dropped together with its key.
            if (value.resolve() != null) {
                PdfName.writeName(out, (String) key);
                out.write(' ');
                value.write(out, decrypter, objectNumber, generation);
                out.writeString("\n");
            }
        }

        out.writeString(PdfOperator.DICT_END);
    }

    /**
     * Only the value identical to the resolved Contents object is skipped. If Contents is stored
     * directly, that value is skipped. If Contents is stored through a reference, the raw entry is
     * the reference, which differs from the resolved object, so it is decrypted like the rest.
     */
    private void decryptExceptContents(SecurityContext decrypter, int objectNumber, int generation) throws PDFException {
        PdfObject contents = getResolved("Contents");

        PdfObject value;
        for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
            value = (PdfObject) e.nextElement();

            if (value != contents) {
                value.decrypt(decrypter, objectNumber, generation);
            }
        }
    }

    @Override
    public void decrypt(SecurityContext decrypter, int objectNumber, int generation) throws PDFException {
        PdfObject type = getResolved("Type");

        // isKey matches Type ignoring case. In a signature dictionary the Contents value is left
        // as stored; every other value is decrypted with the same object number and generation.
        if (type != null && type.isKey("Sig")) {
            //used by digital signatures
            decryptExceptContents(decrypter, objectNumber, generation);
        } else {
            for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
                ((PdfObject) e.nextElement()).decrypt(decrypter, objectNumber, generation);
            }
        }
    }

    /**
     * Affects only later write calls. shallowCopy builds a new dictionary, so a copy starts again
     * with the default of true.
     */
    public void setEncryptOnWrite(boolean value) {
        encryptOnWrite = value;
    }

    /**
     * compares two objects for same contents
     */
    @Override
    public boolean isEqual(PdfObject obj2) throws PDFException {
        // Keys compare with exact case, so {Type:X} and {type:X} differ. Sizes are checked first;
        // with equal sizes, every key here must also exist in obj2 with a value whose isEqual
        // holds, so the two key sets are identical.
        if (obj2 instanceof PdfDictionary) {
            PdfDictionary hsh2 = (PdfDictionary) obj2;
            if (entries.size() != hsh2.entries.size()) return false;

            String key;
            PdfObject obj1val, obj2val;
            for (Enumeration e = entries.keys(); e.hasMoreElements(); ) {
                key = (String) e.nextElement();
                obj1val = (PdfObject) entries.get(key);
                obj2val = (PdfObject) hsh2.entries.get(key);
                if (obj2val == null || !obj1val.isEqual(obj2val)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void resolveInPlace(Hashtable mappings) throws PDFException {
        resolveInPlaceWithPrefix(mappings, "");
    }

    /**
     * Unless collisionKey is blank by GeometryUtils.isBlank, that key is removed first, ignoring
     * case. Each resolvable value is then replaced by its resolveWithPrefix result. The same
     * collisionKey is passed down, so nested dictionaries drop it as well.
     */
    @Override
    public void resolveInPlaceWithPrefix(Hashtable mappings, String collisionKey) throws PDFException {
        if (!GeometryUtils.isBlank(collisionKey)) {
            removeKey(collisionKey);
        }

        Object key;
        PdfObject value;
        PdfResolvable nuval;
        // Only values under existing keys are overwritten, so the key set being enumerated does
        // not change during the loop.
        for (Enumeration enumerator = entries.keys(); enumerator.hasMoreElements(); ) {
            key = enumerator.nextElement();
            value = (PdfObject) entries.get(key);

            if (value instanceof PdfResolvable) {
                nuval = ((PdfResolvable) value).resolveWithPrefix(mappings, collisionKey);
                // Resolved composites are re-parented to this dictionary, and a resolved
                // dictionary also loses its P key, ignoring case.
                if (nuval instanceof PdfCompositeObject) {
                    ((PdfCompositeObject) nuval).setParent(this);
                    if (nuval instanceof PdfDictionary) {
                        PdfDictionary nudict = (PdfDictionary) nuval;
                        nudict.removeKey("P");
                    }
                }

                // A null result leaves the original value in place.
                if (nuval != null) {
                    entries.put((String) key, nuval);
                    lowerCaseEntries.put(((String) key).toLowerCase(), nuval);
                }
            }
        }
    }

    @Override
    public ElementCursor valueIterator() {
        return new DictValueIterator();
    }

    @Override
    public ReferenceCursor referenceIterator() {
        return new DictReferenceIterator();
    }

    /**
     * Returns the stored value unresolved; the lookup ignores case.
     */
    public PdfObject getIgnoreCase(String key) {
        return (PdfObject) lowerCaseEntries.get(key.toLowerCase());
    }

    /**
     * Return whether this dictionary contains the specified key.
     */
    public boolean hasKey(String key) {
        // Hashtable cannot hold null values, so a non-null lookup means the key is present under
        // some case.
        return lowerCaseEntries.get(key.toLowerCase()) != null;
    }

    /**
     * Returns null both when the key is absent and when its resolved value is not a PdfString.
     */
    public String getStringValue(String key) throws PDFException {
        PdfObject obj = getResolved(key);
        if (obj == null || !(obj instanceof PdfString))
            return null;
        return ((PdfString) obj).getString();
    }

    /**
     * The lookup ignores case, and a stored value is followed through resolve, which can itself
     * yield null.
     */
    public PdfObject getResolved(String key) throws PDFException {
        PdfObject obj = (PdfObject) lowerCaseEntries.get(key.toLowerCase());
        return obj != null ? obj.resolve() : obj;
    }

    /**
     * The same as getResolved, but the key must match case exactly.
     */
    public PdfObject getResolvedExact(String key) throws PDFException {
        PdfObject obj = (PdfObject) entries.get(key);
        return obj != null ? obj.resolve() : obj;
    }

    public PdfObject getRaw(String key) {
        return (PdfObject) entries.get(key);
    }

    /**
     * Writes both tables, so a null value makes Hashtable throw NullPointerException. Example:
     * put("Type", a) and then put("type", b) leaves both keys in entries, while lowerCaseEntries
     * maps type to b.
     */
    public void put(String key, PdfObject value) {
        lowerCaseEntries.put(key.toLowerCase(), value);
        entries.put(key, value);
        if (value instanceof PdfCompositeObject) {
            PdfCompositeObject obj = ((PdfCompositeObject) value);

            // With error logging enabled, a composite already owned by another parent makes put
            // throw RuntimeException after both tables have been updated. Otherwise the composite
            // is re-parented.
            if (ErrorLogger.isEnabled()) {
                // debug
                if (obj.getParent() != null && obj.getParent() != this)
                    throw new RuntimeException();
            }

            obj.setParent(this);
        }

        markChanged();
    }

    /**
     * Starts from a shallow copy, then replaces each composite child in the copy with its own deep
     * copy through put, which parents it to the copy. Non-composite values are shared with this
     * dictionary.
     */
    @Override
    public PdfCompositeObject deepCopy() {
        PdfDictionary result = (PdfDictionary) shallowCopy();

        // copy composite children as well
        result.deepCopyChildren();

        return result;
    }

    private void deepCopyChildren() {
        String key;
        PdfObject value;

        // Runs on the copy, and put only overwrites existing keys, so the enumerated key set stays
        // stable.
        for (Enumeration enumerator = entries.keys(); enumerator
                .hasMoreElements(); ) {
            key = (String) enumerator.nextElement();
            value = (PdfObject) entries.get(key);

            if (value instanceof PdfCompositeObject) {
                put(key, ((PdfCompositeObject) value).deepCopy());
            }
        }
    }

    /**
     * Removes only the exact-case key. The lowercase entry goes too only if it still points at the
     * removed object. Example: after put("Type", a) and put("type", b), removeExact("Type") leaves
     * b reachable through getIgnoreCase("TYPE").
     */
    public void removeExact(String key) {
        PdfObject obj = (PdfObject) entries.remove(key);
        if (obj != null && lowerCaseEntries.get(key.toLowerCase()) == obj)
            lowerCaseEntries.remove(key.toLowerCase());
        if (obj instanceof PdfCompositeObject) {
            ((PdfCompositeObject) obj).setParent(null);
        }

        markChanged();
    }

    /**
     * Builds new tables holding the same value objects and sets cache to null. Composite children
     * in the copy keep their parent link to this dictionary until something re-parents them.
     */
    @Override
    public PdfObject shallowCopy() {
        PdfDictionary result = new PdfDictionary();
        result.cache = null;

        result.entries = new Hashtable(entries);
        result.lowerCaseEntries = new Hashtable(lowerCaseEntries);

        return result;
    }

    /**
     * Removes the lowercase entry, then only the first entries key that equals the argument
     * ignoring case. If keys such as Type and TYPE both exist, one stays in entries. The parent
     * link is cleared on the value taken from the lowercase table, and markChanged runs even when
     * nothing matched.
     */
    public void removeKey(String key) {
        PdfObject obj = (PdfObject) lowerCaseEntries.remove(key.toLowerCase());

        Object ekey;
        // have to remove ignoring case
        for (Enumeration enumerator = entries.keys(); enumerator
                .hasMoreElements(); ) {
            ekey = enumerator.nextElement();
            if (GeometryUtils.equalsIgnoreCaseObjects((String) ekey, key)) {
                entries.remove(ekey);
                break;
            }
        }

        if (obj instanceof PdfCompositeObject) {
            ((PdfCompositeObject) obj).setParent(null);
        }
        markChanged();
    }

    /**
     * Merges the entries of dict2 into dict1 and returns dict1, or dict2 when
     * dict1 is null.
     * <p>
     * In keys with a shared value between the two, the dictionary referenced by
     * dict1 is given precendence.
     * </p>
     *
     * @throws PDFException
     */
    public static PdfObject merge(PdfObject dict1, PdfObject dict2)
            throws PDFException {
        // A fresh table per call records the values already visited, so the recursion ends on
        // cycles.
        return mergeRecursive(dict1, dict2, new Hashtable());
    }

    /**
     * Returns dict1 when either side is not a dictionary, or dict2 when dict1 is null. Unlike
     * mergeFrom, a key missing from dict1 receives a shallow copy of dict2's raw value with
     * references not followed, and dict1 itself is modified and returned.
     */
    private static PdfObject mergeRecursive(PdfObject dict1, PdfObject dict2, Hashtable mappedobjects)
            throws PDFException {
        if (dict1 == null && dict2 != null) {
            return dict2;
        } else if (dict2 == null) {
            return dict1;
        } else if (!(dict1 instanceof PdfDictionary)
                || !(dict2 instanceof PdfDictionary)) {
            return dict1;
        }

        String key;
        PdfDictionary retdict = (PdfDictionary) dict1;
        PdfDictionary otherdict = (PdfDictionary) dict2;
        PdfObject elem1, elem2, elem3;

        for (Enumeration enumerator = otherdict.keys(); enumerator.hasMoreElements(); ) {
            key = GeometryUtils.toStringOrNull(enumerator.nextElement());
            elem1 = retdict.getResolved(key);

            // An existing value already present in mappedobjects was visited earlier in this merge
            // and is skipped.
            elem2 = elem1 != null ? (PdfObject) mappedobjects.get(elem1) : null;

            if (elem2 == null) { //in the case of mutual circular references.
                if (elem1 == null) {
                    elem1 = otherdict.getIgnoreCase(key);
                    elem3 = null;
                    if (elem1 instanceof PdfDictionary) {
                        elem3 = ((PdfDictionary) elem1).shallowCopy();
                    } else if (elem1 instanceof PdfArray) {
                        elem3 = ((PdfArray) elem1).shallowCopy();
                    } else {
                        elem3 = elem1;
                    }

                    // Records the added value so a later path that reaches it does not merge into
                    // it again.
                    mappedobjects.put(elem3, elem3);
                    retdict.put(key, elem3);
                } else {
                    // Marks the value before recursing so a cycle back to it stops at the check
                    // above. A non-dictionary value on this side is kept as it is, since
                    // mergeRecursive returns it unchanged.
                    mappedobjects.put(elem1, elem1);
                    mergeRecursive(elem1, otherdict.getResolved(key),
                            mappedobjects);
                }
            }
        }

        return dict1;
    }

    /**
     * toNode starts from this node, so a subclass override changes the element name.
     */
    protected PdfDict newNode() {
        return new PdfDict("DICT");
    }

    /**
     * Builds a DICT node carrying the KEY attribute, with one child per key whose resolved value
     * yields a node. Values whose toNode returns null, such as PdfInteger and PdfOperator, are
     * left out.
     */
    @Override
    public PdfDict toNode(String key) throws PDFException {
        PdfDict node = newNode();
        node.setAttribute("KEY", key);

        PdfObject resolved;
        PdfDict child;
        for (Enumeration enumerator = keys(); enumerator.hasMoreElements(); ) {
            // key is reused as the loop variable only after the KEY attribute is set, so the
            // attribute keeps the caller's value.
            key = (String) enumerator.nextElement();
            resolved = getResolved(key);

            if (resolved != null && (child = resolved.toNode(key)) != null)
                node.addChild(child);
        }

        return node;
    }

    public Enumeration values() {
        return entries.elements();
    }

    public Enumeration keys() {
        return entries.keys();
    }

    public int size() {
        return entries.size();
    }

    /**
     * Yields raw, unresolved values in entries enumeration order. The enumeration is taken when
     * the iterator is created.
     */
    private class DictValueIterator
            implements ElementCursor {
        Enumeration enumerator = values();

        @Override
        public boolean hasNext() {
            return enumerator.hasMoreElements();
        }

        @Override
        public PdfObject next() {
            return (PdfObject) enumerator.nextElement();
        }
    }

    /**
     * Yields an EntryRef for each value that is itself a PdfReference. For each composite value it
     * yields every ref from that value's own referenceIterator, depth-first. advance precomputes
     * either nextKey or nextRef, so hasNext only checks them.
     */
    private class DictReferenceIterator implements ReferenceCursor {
        private Enumeration keyEnum = entries.keys();
        private ObjectRef nextRef;
        private ReferenceCursor nestedIter;
        private String nextKey;

        public DictReferenceIterator() {
            advance();
        }

        /**
         * Drains the current nested cursor first. Once that cursor is empty, it scans on to the
         * next reference or the next composite that has refs; composites without refs are passed
         * over in the same loop.
         */
        private void advance() {
            nextKey = null;
            nextRef = null;
            if (nestedIter != null) {
                if (nestedIter.hasNext())
                    nextRef = nestedIter.next();
                else
                    nestedIter = null;
            }

            if (nestedIter == null) {
                while (keyEnum.hasMoreElements()) {
                    String key = (String) keyEnum.nextElement();
                    Object value = entries.get(key);
                    if (value instanceof PdfReference) {
                        nextKey = key;
                        return;
                    } else if (value instanceof PdfCompositeObject) {
                        nestedIter = ((PdfCompositeObject) value).referenceIterator();
                        if (nestedIter.hasNext()) {
                            nextRef = nestedIter.next();
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Captures the precomputed item before advancing. A nested ref is returned if present,
         * otherwise an EntryRef for the key. Call this only while hasNext is true.
         */
        @Override
        public ObjectRef next() {
            String currentKey = nextKey;
            ObjectRef currentNext = nextRef;
            advance();
            if (currentNext != null)
                return currentNext;

            return new EntryRef(currentKey);
        }

        @Override
        public boolean hasNext() {
            return nextKey != null || nextRef != null;
        }
    }

    /**
     * Lets a caller read or replace the reference stored under one key. setValue writes both
     * tables but, unlike put, neither sets a parent link nor calls markChanged.
     */
    private class EntryRef implements ObjectRef {
        private String key;

        public EntryRef(String key) {
            this.key = key;
        }

        @Override
        public PdfReference getValue() {
            return (PdfReference) entries.get(key);
        }

        @Override
        public void setValue(PdfReference newRef) {
            entries.put(key, newRef);
            lowerCaseEntries.put(key.toLowerCase(), newRef);
        }

    }
}
