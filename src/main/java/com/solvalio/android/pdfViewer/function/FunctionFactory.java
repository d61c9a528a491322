package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.support.GeometryUtils;

import java.util.Hashtable;

public class FunctionFactory
{
  /**
   * The key used to read the function type off the dictionary.
   */
  private static final String FUNCTION_TYPE_KEY = "FunctionType";

  /**
   * The various types of functions that we understand.
   */
  private static final int SAMPLED_TYPE     = 0;
  private static final int EXPONENTIAL_TYPE = 2;
  private static final int STITCHING_TYPE   = 3;
  private static final int POSTSCRIPT_TYPE  = 4;
  
  /**
   * Keep track of all the functions we build so we don't waste time recreating them.
   */
  private Hashtable cache = new Hashtable ();
  
  
  /**********************************************************************************
   * Instantiate the appropriate PDF function based on the type property.
   * @throws PDFException 
   *********************************************************************************/
  private BaseFunction createFunction (PdfDictionary dic) throws PDFException
  {		
    int type = GeometryUtils.toInt (dic.getResolved(FUNCTION_TYPE_KEY));
  
    BaseFunction result = null;
    if (type == SAMPLED_TYPE)
    {
      result = new SampledFunction((PDFStream)dic);
    }
    else if (type == EXPONENTIAL_TYPE)
    {
      result = new ExponentialFunction (dic);
    }
    else if (type == STITCHING_TYPE)
    {
      result = new StitchingFunction (dic, this);
    }
    else if (type == POSTSCRIPT_TYPE)
    {
      result = new PostScriptFunction ( (PDFStream)dic);
    }
    else
    {
      throw new PDFException ("Unable to handle functions of type " + type);
    }
    
    return result;
  }
  
  public BaseFunction getFunction (PdfObject obj) throws PDFException
  {
    PdfDictionary dic = (PdfDictionary)obj;
    
    BaseFunction retval = (BaseFunction)cache.get(dic);
    
    if (retval == null)
    {
      retval = createFunction (dic);
      
      if (obj instanceof PdfReference)
      {
        cache.put (dic, retval);
      }
    }
    
    return retval;
  }
}
