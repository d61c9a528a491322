package com.solvalio.android.pdfViewer.function;

public abstract class SampledFunctionBase implements PdfFunction
{
	/**
	 * These arrays hold the input and output for this function and are reused between calls.
	 */
	float      encodedInputs[];
	float      outputs[];

	
	/**
	 * We need access to the function data.
	 */
	protected SampledFunction data;

	
	/**********************************************************************************************
	 * Create an evaluator for the given sampled function data.
	 * @param data
	 *********************************************************************************************/
	SampledFunctionBase (SampledFunction data)
	{
		this.data = data;
		
		encodedInputs = new float [this.data.domain.length];
		outputs       = new float [this.data.range .length];
	}
	
	
	/**********************************************************************************************
	 * Compute a single sample using linear interpolation.
	 *********************************************************************************************/
	protected float linearInterpolate (float x, float xAt, float xNext, float yAt, float yNext)
	{
		return yAt + (x - xAt ) * (yNext - yAt) / (xNext - xAt);
	}
	

	/**********************************************************************************************
	 * Read a single sample from the lookup table.
	 *********************************************************************************************/
	protected long readSample (int start_offset, int start_bit)
	{
		long result = 0;
		int mask;
		
		if (data.bitsPerSample == 8)
		{
			result = sampleByte (start_offset) & 0x00FF;
		}
		else
		{
			mask  = 0x0080 >> start_bit;
			for (int i = 0; i < data.bitsPerSample; i++)
			{
				result <<= 1;
				if ( (sampleByte (start_offset) & mask) > 0)
					result += 1;
				mask >>= 1;
				if (mask == 0)
				{
					mask          = 128;
					start_offset += 1;
				}
			}
		}
		
		return result;
	}


	/**********************************************************************************************
	 * Return the byte at the given offset in the lookup table, or zero past its ends.
	 *********************************************************************************************/
	private int sampleByte (int offset)
	{
		if (data.samples == null || offset < 0 || offset >= data.samples.length)
			return 0;
		return data.samples[offset];
	}


	/**********************************************************************************************
	 * Read the data for the specified sample index into an array of long values.
	 *********************************************************************************************/
	protected void readSamplesAtIndex (int coord, long samples []) 
	{
		int sampleIndex = coord * data.range.length;
		int offset      = sampleIndex * data.bitsPerSample / 8;
		int start_bit   = ( sampleIndex * data.bitsPerSample ) % 8;
		
		for (int i = 0; i < data.range.length; i++)
		{
			samples[i] = readSample (offset, start_bit);
			
			start_bit += data.bitsPerSample;
			offset    += start_bit / 8;
			start_bit %= 8;
		}		
	}


	/**********************************************************************************************
	 * Read the data for the specified coordinates into an array of long values.
	 *********************************************************************************************/
	protected void readSamplesAtCoords (int coords [], long samples []) 
	{		
		int index = coords[0];
	
		int offset = 1;
		for (int idx = 1; idx < data.domain.length; idx++)
		{
			offset *= data.sizes[idx - 1];
			index  += coords[idx] * offset;
		}
		
		readSamplesAtIndex (index, samples);
	}
	
	
	/**********************************************************************************************
	 * Read the appropriate data points from the sampled function.
	 *********************************************************************************************/
	protected abstract float[] fetchSamples (float x []);
	
		
	@Override
	public float[] evaluate (float x[], float y[])
	{
		// Clear out the output vector.
		for (int j = 0; j < outputs.length; j++)
			outputs [j] = 0;


		// Clamp the input to the domain and encode the input values.
		for (int i = 0; i < data.domain.length; i++)
		{
			encodedInputs [i] = Math.min (Math.max (x [i], data.domain       [i][0]), data.domain [i][1]);
			encodedInputs [i] = linearInterpolate (
				encodedInputs [i], 
				data.domain [i][0], 
				data.domain [i][1], 
				data.encodeRanges [i][0], 
				data.encodeRanges [i][1]);
			encodedInputs [i] =  Math.min (Math.max (encodedInputs [i], 0), data.sizes[i] - 1);
		}
		
		fetchSamples (encodedInputs);

		 // Decode the output values and clamp them to the range.
		float   [] result = y == null || (y.length != data.range.length) ? 
				new float [data.range.length] : y;
		for (int j = 0; j < data.range.length; j++)
		{
			result [j] = linearInterpolate (
				outputs [j], 
				0, 
				data.maxSampleValue, 
				data.decodeRanges [j][0], 
				data.decodeRanges [j][1]);
			result [j] = Math.min (Math.max (result [j], data.range [j][0]), data.range [j][1]);
		}
		
		return result;
	}
}
