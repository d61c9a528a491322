package com.solvalio.android.pdfViewer.function;

public class SampledFunctionLinear extends SampledFunctionBase
{
	/**
	 * Preallocated buffers for the samples on either side of the input.
	 */
	long lowSamples [] = new long [data.range.length];
	long highSamples[] = new long [data.range.length];
	

	/**********************************************************************************************
	 * I don't allow people to construct these directly.  This class is an implementation detail.
	 * @param data
	 *********************************************************************************************/
	SampledFunctionLinear (SampledFunction data)
	{
		super (data);
	}
	
	
	/**********************************************************************************************
	 * Read the samples around the specified input and interpolate between them.
	 *********************************************************************************************/
	@Override
	protected float[] fetchSamples (float x [])
	{
		readSamplesAtIndex ((int) Math.floor (x[0]), lowSamples );
		readSamplesAtIndex ((int) Math.ceil  (x[0]), highSamples);
		
		float xf = (float) (x [0] - Math.floor (x [0]) );
		for (int j = 0; j < data.range.length; j++)
		{
			outputs [j] = lowSamples [j] + ( ( highSamples [j] - lowSamples [j] ) * xf);
		}
		
		return outputs;
	}
	
}
