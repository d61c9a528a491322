package com.solvalio.android.pdfViewer.function;

public class BilinearSampledFunction extends SampledFunctionBase
{
	/**
	 * Read the 4 points that are needed to evaluate the sampled function.
	 */
	long corner00[] = new long [data.range.length];
	long corner01[] = new long [data.range.length];
	long corner10[] = new long [data.range.length];
	long corner11[] = new long [data.range.length];
	int coord00[] = new int [2];
	int coord01[] = new int [2];
	int coord10[] = new int [2];
	int coord11[] = new int [2];
	
	
	/**********************************************************************************************
	 * I don't allow people to construct these directly.  This class is an implementation detail.
	 * @param data
	 *********************************************************************************************/
	BilinearSampledFunction (SampledFunction data)
	{
		super (data);
	}
	
	
	/**********************************************************************************************
	 * Read the appropriate data points from the sampled function.
	 *********************************************************************************************/
	@Override
	protected float[] fetchSamples (float x [])
	{
		coord00[0] = (int) Math.floor(x[0]); coord00[1] = (int) Math.floor(x[1]);
		coord01[0] = (int) Math.floor(x[0]); coord01[1] = (int) Math.ceil (x[1]);
		coord10[0] = (int) Math.ceil (x[0]); coord10[1] = (int) Math.floor(x[1]);
		coord11[0] = (int) Math.ceil (x[0]); coord11[1] = (int) Math.ceil (x[1]);
		
		readSamplesAtCoords (coord00, corner00);
		readSamplesAtCoords (coord01, corner01);
		readSamplesAtCoords (coord10, corner10);
		readSamplesAtCoords (coord11, corner11);


		// The weights are the areas of the rectangles.
		float weight00 = (float) (Math.ceil (x[0]) - x[0]) * (float) (Math.ceil (x[1]) - x[1]);
		float weight01 = (float) (Math.ceil (x[0]) - x[0]) * (1 - (float) (Math.ceil (x[1]) - x[1]));
		float weight10 = (1 - (float) (Math.ceil (x[0]) - x[0])) * (float) (Math.ceil (x[1]) - x[1]);
		float weight11 = (1 - (float) (Math.ceil (x[0]) - x[0])) * (1 - (float) (Math.ceil (x[1]) - x[1]));
		
		for (int j = 0; j < data.range.length; j++)
		{
			outputs [j] = corner00 [j] * weight00 + 
				corner01 [j] * weight01 + 
				corner10 [j] * weight10 + 
				corner11 [j] * weight11;
		}
		
		return outputs;
	}
}
