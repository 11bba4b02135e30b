package se.synenia.tts;

/**
 * FFT calculation. Both DFT and IFT.
 */
public class FFT {
	
	// Scratch values reused between computations to avoid allocations.
	private final ComplexNumber prev, u, v;
	private final int logN;
	private final int bufferSize;
	
	/**
	 * Prepares the computation of the FFT and the inverse FFT.
	 * @param bufferSize the number of samples, must be a power of two
	 */
	public FFT(int bufferSize) {
		prev = new ComplexNumber();
		u = new ComplexNumber();
		v = new ComplexNumber();

		// A size that is not a power of two is rounded down by log2 and then rejected. For
		// example, 1000 gives logN 9, which builds 512 and throws. Zero and negative sizes give
		// logN 0, so the built size is 1.
		this.logN = log2(bufferSize);
		this.bufferSize = 1 << logN;
		
		if (bufferSize != this.bufferSize)
			throw new IllegalArgumentException(
					"Buffer size must be a power of two! Was " + bufferSize);
	}
	
	/**
	 * This reverses the lowest logN bits. With logN 3, index 1 (001) maps to 4 (100) and index 6
	 * (110) maps to 3 (011).
	 */
	private int bitReverse(int i) {
		int r = 0, b;
		for (b = 0; b < logN; b++) {
			r <<= 1;
			r |= (i & 1);
			i >>= 1;
		}
		return r;
	}
	
	 // Returns the integer part of the log_2 of x.
	private int log2(int x) {
		int copy = x;
		if (copy <= 0) return 0;
		int l = 0;
		while (copy > 1) {
			copy >>= 1;
			l++;
		}
		return l;
	}
	
	public class Buffer {
		private final ComplexNumber array[];
		
		public Buffer() {
			array = new ComplexNumber[bufferSize];
			
			for (int i = 0; i < array.length; i++) {
				array[i] = new ComplexNumber();
			}
		}
		

		public void getReal(short[] outData) {
			if (outData.length != array.length)
				throw new IllegalArgumentException();
			
			for (int i = 0; i < outData.length; i++) {
				// Only the real part is rounded to a short, and values outside the short range
				// wrap instead of clamping.
				outData[i] = (short)Math.round(array[i].a());
			}
		}

		public void setInterpolated(Buffer a, Buffer b, float discreteFracTime) {
		    if (a.array.length != array.length || b.array.length != array.length)
		    	throw new IllegalArgumentException();
		
		    for (int i = 0; i < array.length; i++) {
		    	array[i].setLerp(a.array[i], b.array[i], discreteFracTime);
		    }
		}
	}
	
	public void compute(short[] indata, Buffer outData) {
		if (indata.length != bufferSize || outData.array.length != bufferSize)
			throw new IllegalArgumentException();
		
		// bit reversal permutation
		for (int i = 0; i < indata.length; i++) {
			int b = bitReverse(i);
			outData.array[b].set(indata[i], 0);
		}
		
		// Butterfly passes run over blocks of size N = 2, 4, ..., bufferSize, each combining
		// half-blocks with the twiddle factor e^{-i 2pi k/N}.
		for (int N = 2; N <= bufferSize; N *= 2) {
			for (int s = 0; s < bufferSize; s += N) {
				float angle = 0.0f;
				
				int N2 = N / 2;
				float angle_dx = -(float)(2.0f * Math.PI / N);
				for (int k = 0; k < N2; k++) {
					ComplexNumber upper = outData.array[s+k];
					ComplexNumber lower = outData.array[N2+s+k];
					
					// The upper value is copied into u before upper is overwritten, because lower
					// needs the original value: lower = u - v.
					u.set(upper);
					
					v.set(lower);
					v.mul((float)Math.cos(angle), (float)Math.sin(angle));
					
					upper.add(v);
					
					lower.set(u);
					lower.sub(v);
					
					angle += angle_dx;
				}
			}
		}
	}

	// Calculates the inverse complex FFT.
	public void computeInverse(Buffer indata, Buffer outData) {
		if (indata.array.length != bufferSize || outData.array.length != bufferSize)
			throw new IllegalArgumentException();
		
		// bit reversal permutation
		for (int i = 0; i < bufferSize; i++) {
			int b = bitReverse(i);
			outData.array[b].set(indata.array[i]);
		}
		
		for (int N = 2; N <= bufferSize; N *= 2) {
			for (int s = 0; s < bufferSize; s += N) {
			    float angle = 0.0f;
			
		    	int N2 = N / 2;
		    	// The positive angle gives e^{+i 2pi k/N} for the inverse transform, and the final
		    	// scale of 1/bufferSize makes the round trip return the input.
		    	float angle_dx = (float)(2.0f * Math.PI / N);
			    for (int k = 0; k < N2; k++) {
			        ComplexNumber upper = outData.array[s + k];
			        ComplexNumber lower = outData.array[N2 + s + k];
			        
			        u.set(upper);
			        
			        v.set(lower);
			        v.mul((float)Math.cos(angle), (float)Math.sin(angle));
			
			        upper.add(v);
			        
			        lower.set(u);
			        lower.sub(v);
			
			        angle += angle_dx;
			    }
			}
		}

		float scale = 1.0f / bufferSize;
		for (ComplexNumber v : outData.array) {
		    v.mul(scale);
		}
	}
	
	/**
	 * Computes the Discrete Fourier Transform, DFT(k), at one frequency k
	 * of a sequence indata with N real elements. The result will be a complex number,
	 * which magnitude can be used as a measurement of the energy of the frequency.
	 * <pre>
	 *   X(k) = sum_{n=0}^{N-1} indata(n) * e^{-j 2 pi k n / N}
	 * </pre>
	 * @param indata data sequence
	 * @param k frequency index
	 * @return the complex DFT value
	 */
	public ComplexNumber computeSingleFrequency(short[] indata, int k) {
		u.set(0.0f, 0.0f);
		float angle = 0.0f;
		// A length-8 input with k=1 steps by -pi/4 per sample.
		float angle_dx = k * -(float)(2.0 * Math.PI) / indata.length;
		
		for (short c : indata) {
		    u.add(
	    		(float)(c * Math.cos(angle)),
	    		(float)(c * Math.sin(angle)));
		    angle += angle_dx;
		}
	
		// The returned object is the shared scratch value u, which the next compute or
		// computeSingleFrequency call overwrites. Callers must copy it if they need to keep it.
		return u;
	}

	public Buffer createBuffer() {
		return new Buffer();
	}
}
