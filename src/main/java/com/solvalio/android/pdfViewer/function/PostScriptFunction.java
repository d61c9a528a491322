/*
 * Parses a PostScript calculator function from a PDF stream into a tree of PostScriptBlock objects
 * that PostScriptEvaluator later runs against a stack of inputs. The constructor pulls tokens
 * until the tokenizer signals end of input and passes each one to parseToken, which returns the
 * block that now receives elements. An opening brace starts a child block, a closing brace
 * attaches the finished block to its parent and steps back up, names become operators, and numbers
 * and booleans become literal elements.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PeekInputStream;
import com.solvalio.android.pdf.support.PostScriptTokenizer;
import com.solvalio.android.pdfViewer.postscript.PostScriptBlock;
import com.solvalio.android.pdfViewer.postscript.PostScriptElement;
import com.solvalio.android.pdfViewer.postscript.PostScriptOperator;

public class PostScriptFunction extends BaseFunction 
{	
	PostScriptBlock program;
	
	/***********************************************************
	 * Read a PostScript function from the specified stream.
	 **********************************************************/
	public PostScriptFunction (PDFStream stream)
	throws PDFException
	{
		super (stream);
		
		// This parentless root block collects anything outside the outer braces; program is set to
		// the block returned for the first token, which is the child opened when that token is a
		// brace.
		PostScriptBlock current = new PostScriptBlock(null);
		PeekInputStream in = new PeekInputStream (stream.getInputStream());
		PostScriptTokenizer tokenizer = new PostScriptTokenizer ();
		
		Object token;
		while ( ! ( (token = tokenizer.nextToken(in) ) instanceof PostScriptTokenizer.EndOfInput) )
		{
			current = parseToken (token, current);
			
			if (program == null)
				program = current;
		}
	}
	
	/***********************************************************
	 * Parse the current token and add it to the current
	 * PostScript block being read.
	 **********************************************************/
	public PostScriptBlock parseToken(Object token, PostScriptBlock current) 
	throws PDFException
	{
		PostScriptBlock workingBlock = current;
		if ( token instanceof String)
		{
			if ( GeometryUtils.equalsIgnoreCaseObjects(token, "{") )
			{
				workingBlock = new PostScriptBlock (current);
			}
			else if ( GeometryUtils.equalsIgnoreCaseObjects(token, "}") ) 
			{
				if (workingBlock.getParent() != null) {
					workingBlock.getParent().addElement(new PostScriptElement(workingBlock));
				}
				workingBlock = workingBlock.getParent();
			}
			else
			{
				PostScriptOperator op = PostScriptOperator.fromName((String)token);
				if (op == null)
				{
					// Any name that PostScriptOperator.fromName cannot map aborts the whole parse
					// with a PDFException.
					throw new PDFException ("Unrecognized postscript command: " + token);
				}
				else
				{
					workingBlock.addOperator(op);
				}
			}
		}
		else if ( (token instanceof Integer) || 
				  (token instanceof Double ) || 
				  (token instanceof Boolean) )
		{
			// Integers, doubles and booleans are stored as literal elements in the current block.
			workingBlock.addElement (new PostScriptElement (token) );
		}
		else
		{
			throw new PDFException ("Unrecognized postscript token: " + token);
		}
		
		return workingBlock;
	}
	
	/**********************************************************************************
	 * Return an evaluator that can compute output for the given function.
	 *********************************************************************************/
	@Override
	public PdfFunction createEvaluator()
	{
		return new PostScriptEvaluator (this);
	}
}
