package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PdfArray extends PdfCompositeObject
{
	/* Vector of elements in the array */
	private Vector elements = new Vector();

	/**
	 * Write an array of floats to the given output stream.
	 * 
	 * @param os
	 *            The output stream to write the array to
	 * @param array
	 *            The array to write
	 */
	public static void writeFloatArray(ContentStreamWriter os, float[] array)
	{
		os.writeByte('[');

		for (int i = 0; i < array.length; i++)
		{
			if (i > 0)
				os.writeByte((i + 1) % 16 == 0 ? '\n' : ' ');

			os.writeNumber(array[i], true);
		}

		os.writeByte(']');
	}

	/**
	 * @throws PDFException 
	 * @see com.solvalio.android.pdf.objects.PdfObject#toNode(java.lang.String)
	 */
	@Override
	public PdfDict toNode(String keyClue) throws PDFException
	{
		PdfDict node = new PdfDict("ARRAY"); //$NON-NLS-1$
		node.put("KEY", keyClue); //$NON-NLS-1$
		PdfDict elementNode;
		for (int i = 0; i < size(); ++i)
		{
			elementNode = resolveElement(i).toNode(keyClue);
			if (elementNode != null)
				node.addChild(elementNode);
		}

		return node;
	}

	/**
	 * Copies the array and all elements that can be copied deep.
	 * 
	 * @param objCache
	 *            Cache of copied objects.
	 * @return The new array.
	 * @throws PDFException
	 */
	@Override
	public PdfResolvable copy(Hashtable objCache) throws PDFException {
		PdfArray copy = (PdfArray) shallowCopy();
		copy.resolveReferences(objCache);
		return copy;
	}

    @Override
    public PdfResolvable copyDeep(Hashtable objCache, String collisionKey) throws PDFException {
        // the collision key is ignored
        return copy(objCache);
    }

	/**
	 * Inserts a new reference into this array for the given object at the
	 * specified index.
	 *
	 * @param obj
	 *            The object to reference
	 * @param index
	 *            The index of the element to reference obj
	 * @return A new PdfReference referencing obj
	 */
	public PdfReference insertReference (PdfObject obj, int index) throws PDFException
	{
		PdfReference ref = PdfReference.createReference(this, obj);
		insertElement(ref, index);
		return ref;
	}

	/**
	 * Sets the element at a given position while adjusting the parent of the
	 * added element.
	 *
	 * @param idx
	 *            The index to set
	 * @param obj
	 *            The new object that should be at the given position
	 */
	public void setElement (int idx, PdfObject obj)
	{
		if (elements.size () <= idx)
			elements.setSize(idx + 1);
		elements.set(idx, obj);
		if (obj instanceof PdfCompositeObject)
			((PdfCompositeObject) obj).setParent (this);

		markModified ();
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#write(com.solvalio.android.pdf.support.CountingOutputStream, com.solvalio.android.pdf.security.SecurityContext, int, int)
	 */
	@Override
	public void write (CountingOutputStream os, SecurityContext sc, int n, int g) throws IOException, PDFException
	{
		PdfObject obj;
		os.write ('[');
		for (int i=0; i<elements.size(); i++)
		{
			obj = (PdfObject) elements.get(i);
			if (i > 0)
				os.write((i + 1) % 16 == 0 ? '\n' : ' ');

			obj.write (os, sc, n, g);
		}
		os.write(']');
	}

	/**
	 * @throws PDFException 
	 * @see com.solvalio.android.pdf.objects.PdfObject#decrypt(com.solvalio.android.pdf.security.SecurityContext, int, int)
	 */
	@Override
	public void decrypt (SecurityContext sc, int n, int g) throws PDFException
	{
		PdfObject obj;
		for (int i=0; i<elements.size(); i++)
		{
			obj = (PdfObject) elements.get(i);
			obj.decrypt(sc, n, g);
		}
	}

	/**
	 * @throws PDFException 
	 * @see com.solvalio.android.pdf.objects.PdfObject#isEqual(com.solvalio.android.pdf.objects.PdfObject)
	 */
	@Override
	public boolean isEqual (PdfObject obj) throws PDFException
	{
		if (obj instanceof PdfArray)
		{
			PdfArray a = (PdfArray) obj;
			if (elements.size() != a.elements.size())
				return false;
			else
			{
				for (int i=0; i<elements.size(); i++)
				{
					if (!((PdfObject)elements.get(i)).isEqual((PdfObject) a.elements.get(i)))
						return false;
				}
			}
		}
		else
			return false;

		return true;
	}

	/**
	 * Sets the element at a given index to a new reference.
	 * 
	 * @param idx
	 *            The index of the element to reference
	 * @param obj
	 *            The object to reference
	 * @return A new PdfReference referencing obj
	 */
	public PdfReference setReference (int idx, PdfObject obj) throws PDFException
	{
		PdfReference ref = PdfReference.createReference(this, obj);
		setElement(idx, ref);
		return ref;
	}

	/**
	 * Inserts an element into the array at a given index. Elements that shift
	 * because of the insertion do not adopt this array as their parent.
	 * 
	 * @param obj
	 *            The obj to insert
	 * @param idx
	 *            The index of the element
	 */
	public void insertElement (PdfObject obj, int idx)
	{
		elements.insertElementAt(obj, idx);
		if (obj instanceof PdfCompositeObject)
			((PdfCompositeObject) obj).setParent (this);
		markModified ();
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfCompositeObject#resolveReferences(java.util.Hashtable)
	 */
	@Override
	public void resolveReferences (Hashtable objCache) throws PDFException
	{
		/* Work on a copy of the element vector before replacing entries */
		elements = new Vector(elements);
		PdfObject obj;
		for (int i=0; i<elements.size(); i++)
		{
			obj = (PdfObject) elements.get(i);
			if (obj instanceof PdfResolvable)
			{
				obj = ((PdfResolvable)obj).copy(objCache);
				if (obj instanceof PdfCompositeObject)
					((PdfCompositeObject) obj).setParent (this);
			}
			elements.set(i, obj);
		}
	}
	
	/**
	 * @see com.solvalio.android.pdf.objects.PdfResolvable#resolveReferences(java.util.Hashtable, java.lang.String)
	 */
	@Override
	public void resolveReferences(Hashtable references, String collisionPrefix)
			throws PDFException {
		// the collision prefix is ignored
		resolveReferences(references);
	}

	/**
	 * Adds an element to the end of this array.
	 * 
	 * @param obj
	 *            The object appended to the array
	 */
	public void addElement (PdfObject obj)
	{
		elements.addElement(obj);
		if (obj instanceof PdfCompositeObject)
			((PdfCompositeObject) obj).setParent (this);

		markModified ();
	}

	/**
	 * Add a new reference to this array.
	 *
	 * @param obj
	 *            An object to reference from this array
	 * @return A new PdfReference referencing obj
	 * @throws PDFException
	 */
	public PdfReference addReference(PdfObject obj) throws PDFException {
		PdfReference ref = PdfReference.createReference(this, obj);
		addElement(ref);
		return ref;
	}

	/**
	 * Returns the element at the given index
	 * 
	 * @param i
	 *            The index of the element
	 * @return The element at the specified index
	 */
	public PdfObject getElement (int i)
	{
	  return (PdfObject) elements.get(i);
	}

	/**
	 * Removes the element at a specified index while adjusting the parent of
	 * the removed element.
	 * 
	 * @param idx
	 *            The index of the element that should be removed
	 */
	public PdfObject removeElement (int idx)
	{
		PdfObject obj = (PdfObject) elements.remove(idx);
		if (obj instanceof PdfCompositeObject)
			((PdfCompositeObject) obj).setParent (null);

		markModified ();

		return obj;
	}

	/**
	 * Return the element at a given index while resolving its content.
	 * 
	 * @param i
	 *            The index of the element
	 * @return The resolved element
	 */
	public PdfObject resolveElement (int i) throws PDFException
	{
		return ((PdfObject) elements.elementAt(i)).resolve();
	}

	/**
	 * Create a deep copy of the array.
	 * 
	 * @return The new array
	 */
	@Override
	public PdfCompositeObject deepCopy ()
	{
		PdfArray a = new PdfArray ();
		PdfObject obj;
		for (Iterator i = elements.iterator(); i.hasNext(); )
		{
			obj = (PdfObject) i.next();
			if (obj instanceof PdfCompositeObject)
				obj = ((PdfCompositeObject) obj).deepCopy ();
			a.addElement (obj);
		}

		return a;
	}

	/**
	 * Create a unbound copy of the array.
	 *
	 * @return The new array
	 */
	@Override
	public PdfObject shallowCopy() {
		PdfArray a = new PdfArray();
		a.parent = null;
		a.elements = new Vector(elements);
		return a;
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfCompositeObject#elementIterator()
	 */
	@Override
	public ElementCursor elementIterator ()
	{
		return new ElementIterator ();
	}
	
	/**
	 * @see com.solvalio.android.pdf.objects.PdfCompositeObject#flatIterator()
	 */
	@Override
	public ReferenceCursor flatIterator ()
	{
		return new FlatIterator ();
	}

	/**
	 * The number of elements in the array
	 * 
	 * @return The length of the array
	 */
	public int size ()
	{
		return elements.size ();
	}

	private class ElementIterator implements ElementCursor
	{

		Iterator i = elements.iterator ();

		public ElementIterator ()
		{

		}

		@Override
		public boolean hasNext ()
		{
			return i.hasNext ();
		}

		@Override
		public PdfObject next ()
		{
			return (PdfObject) i.next ();
		}

	}

	private class ElementSlot implements ObjectRef
	{

		private int idx;

		public ElementSlot (int idx)
		{
			this.idx = idx;
		}

		@Override
		public PdfReference getRef ()
		{
			return (PdfReference) elements.get (idx);
		}

		@Override
		public void setRef (PdfReference ref)
		{
			elements.set(idx, ref);
		}

	}

	private class FlatIterator implements ReferenceCursor
	{

		private int idx = -1;
		private ObjectRef curr;
		private ReferenceCursor itr;

		public FlatIterator ()
		{
			advance ();
		}

		private void advance ()
		{
			curr = null;
			if (itr != null)
			{
				if (itr.hasNext ())
				{
					curr = itr.next ();
				}
				else
				{
					itr = null;
				}
			}
			if (itr == null)
			{
				++idx;
				while (idx < elements.size ())
				{
					Object node = elements.get (idx);
					if (node instanceof PdfReference)
						return;

					if (node instanceof PdfCompositeObject)
					{
						itr = ((PdfCompositeObject) node).flatIterator ();
						if (itr.hasNext ())
						{
							curr = itr.next ();
							return;
						}
					}
					++idx;
				}
			}
		}

		@Override
		public ObjectRef next ()
		{
			int nodeIdx = idx;
			ObjectRef next = curr;
			advance ();

			return next != null ? next : new ElementSlot (nodeIdx);
		}

		@Override
		public boolean hasNext ()
		{
			return curr != null || idx < elements.size ();
		}

	}

}
