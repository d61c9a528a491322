package com.solvalio.android.pdfViewer.function;

public class MultilinearSampledFunction extends SampledFunctionBase
{
	/**
	 * Read the vertices we need from the sampled function.
	 */
	private int vertexCount = (int) Math.pow (2, data.domain.length);
	private long vertexSamples[][] = new long [vertexCount][];
	
	/**
	 * These arrays are reused between calls.
	 */
	int vertexIndices[][];
	float fractions[];
	float weights [];
	
	
	/**********************************************************************************************
	 * I don't allow people to construct these directly.  This class is an implementation detail.
	 * @param data
	 *********************************************************************************************/
	MultilinearSampledFunction (SampledFunction data)
	{
		super (data);
		
		for (int i = 0; i < vertexCount; i++)
		{
			vertexSamples[i] = new long [data.range.length];
		}
	}
	
	
	/**********************************************************************************************
	 * Read the appropriate data points from the sampled function.
	 *********************************************************************************************/
	@Override
	protected float[] fetchSamples (float x [])
	{		
		// Compute the vertices we need to read for the multilinear interpolation.
		computeVertices (x);
		for (int i = 0; i < vertexCount; i++)
		{
			readSamplesAtCoords (vertexIndices [i], vertexSamples [i]);
		}

		
		// Compute the weights to apply to the values at the vertices.
		computeWeights (x);
		for (int i = 0; i < data.range.length; i++)
		{
			for (int v = 0; v < vertexCount; v++)
			{
				outputs [i] += vertexSamples [v][i] * weights[v];
			}
		}

		return outputs;
	}


	/**********************************************************************************************
	 * Compute the weight to apply relative to each vertex.
	 * @param x
	 *********************************************************************************************/
	void computeWeights (float x[])
	{				
		if (fractions == null || (fractions.length != x.length))
			fractions = new float [x.length];
		
		for (int idx = 0; idx < x.length; idx++)
		{
			fractions[idx] = (float) (x[idx] - Math.floor(x[idx]) );
		}


		int size = (int) Math.pow (2, x.length);
		if (weights == null || weights.length != size)
		{
			weights = new float [size];
		}

		for (int vertex = 0; vertex < size; vertex++)
		{
			weights [vertex] = 1;
			for (int bitAt = 0; bitAt < x.length; bitAt++)
			{
				if ( (vertex & ( 1 << bitAt) ) != 0)
					weights [vertex] *= fractions [bitAt];
				else
					weights [vertex] *= ( 1 - fractions [bitAt] );
			}
		}
	}


	/**********************************************************************************************
	 * Compute an array of the vertices we need to read to interpolate the given function.
	 * @param x
	 *********************************************************************************************/
	void computeVertices (float x [])
	{
		int size = (int) Math.pow (2, x.length);
		if (vertexIndices == null || vertexIndices.length != size)
		{
			vertexIndices = new int [size][];
		}
		
		for (int vertex = 0; vertex < size; vertex++)
		{
			if (vertexIndices[vertex] == null || vertexIndices[vertex].length != (x.length))
			{
				vertexIndices[vertex] = new int [x.length];
			}
			
			for (int bitAt = 0; bitAt < x.length; bitAt++)
			{
				if ( (vertex & ( 1 << bitAt) ) != 0)
					vertexIndices[vertex][bitAt] = (int) Math.ceil (x[bitAt]);
				else
					vertexIndices[vertex][bitAt] = (int) Math.floor(x[bitAt]);
			}		
		}
	}
}
