package se.synenia.tts;

/**
 * Class to represent complex numbers. 
 */
public class ComplexNumber {

	private float real;
	private float imag;
	
	/**
	 * Initializes the complex number to 0.
	 */
	public ComplexNumber() {
		real = 0.0f;
		imag = 0.0f;
	}
	
	/**
	 * Initializes the complex number and sets its value e^i(angleInRadians)
	 * @param angleInRadians the angle in the complex plane
	 */
	public ComplexNumber(float angleInRadians) {
		setEuler(angleInRadians);
	}
	
	/**
	 * Initializes the complex number using the given real and imaginary part.
	 * @param real
	 * @param imaginary
	 */
	public ComplexNumber(float real, float imaginary) {
		this.real = real;
		this.imag = imaginary;
	}
	
	/**
	 * Initializes the complex number as a copy of the given complex number.
	 * @param other
	 */
	public ComplexNumber(ComplexNumber other) {
		this.real = other.real;
		this.imag = other.imag;
	}
		
	/**
	 * Gets the real part.
	 * @return real
	 */
	public float a() {
		return real;
	}
	

	/**
	 * Adds the given real and imaginary part to this. 
	 * @param real
	 * @param imaginary
	 */
	public void add(float real, float imaginary) {
		this.real += real;
		this.imag += imaginary;
	}
	

	/**
	 * Adds the given complex number to this.
	 * @param other
	 */
	public void add(ComplexNumber other) {
		this.add(other.real, other.imag);
	}
	
	/**
	 * Gets the imaginary part.
	 * @return imaginary part
	 */
	public float b() {
		return imag;
	}
	
	/**
	 * Multiplies this by the given scalar.
	 * @param scalar
	 */
	public void mul(float scalar) {
		this.real *= scalar;
		this.imag *= scalar;	
	}
	
	/**
	 * Multiplies this by the complex number given by its real and imaginary part.
	 * @param real
	 * @param imaginary
	 */
	public void mul(float real, float imaginary) {
		// Both products are computed before either field is written, so the old real part is still
		// available when the imaginary part is calculated.
		float new_re = this.real * real - this.imag * imaginary;
	    float new_im = this.real * imaginary + this.imag * real;
	    this.real = new_re;
	    this.imag = new_im;
	}
	
	/**
	 * Multiplies this by the given complex number.
	 * @param other
	 */
	public void mul(ComplexNumber other) {
		mul(other.real, other.imag);
	}
	
	/**
	 * Sets this complex number using the specified real and imaginary part.
	 * @param real
	 * @param imaginary
	 */
	public void set(float real, float imaginary) {
		this.real = real;
		this.imag = imaginary;
	}
	
	/**
	 * Sets this complex number to the value of the specified one.
	 * @param other
	 */
	public void set(ComplexNumber other) {
		this.real = other.real;
		this.imag = other.imag;
	}
	
	/**
	 * Sets the complex number to be on the unit circle using Eulers formula.
	 * @param angleInRadians angle in radians
	 */
	public void setEuler(float angleInRadians) {
		real = (float)Math.cos(angleInRadians);
		imag = (float)Math.sin(angleInRadians);
	}
	
	/**
	 * Linearly interpolates between two complex numbers (using polar coordinates).
	 * @param one the first complex number
	 * @param two the second complex number
	 * @param mu the interpolation parameter
	 */
	public void setLerp(ComplexNumber one, ComplexNumber two, float mu) {
		// The mu parameter sets the position of the interpolated point will be between
		// the first and second point.

		// Instead of linearly interpolating between the points
		// this method lerps between the angle and distance to origo.
		double firstDistance = Math.sqrt(one.real * one.real + one.imag * one.imag);
		double secondDistance = Math.sqrt(two.real * two.real + two.imag * two.imag);

		// Near zero magnitude the angle from atan2 is meaningless, so plain componentwise
		// interpolation is used instead. With mu=0.5, the numbers 0 and 2+2i give 1+1i.
		if (Math.abs(firstDistance) < 1.e-15 || Math.abs(secondDistance) < 1.e-15) {
			this.real = (1 - mu) * one.real + mu * two.real;
			this.imag = (1 - mu) * one.imag + mu * two.imag;
			return;
		}

		// Angles come from atan2 in the range -pi to pi and the second is unwrapped to lie
		// within pi of the first. Angles of 3.1 and -3.1 therefore meet near pi rather than near 0.
		double firstAngle = Math.atan2(one.imag, one.real);
		double secondAngle = Math.atan2(two.imag, two.real);
		if (secondAngle - firstAngle > Math.PI) {
			secondAngle -= 2 * Math.PI;
		} else if (secondAngle - firstAngle < -Math.PI) {
			secondAngle += 2 * Math.PI;
		}

		double factor = (1 - mu);
		// Magnitude and angle are blended separately. For example, 1 and i with mu=0.5 give
		// magnitude 1 at pi/4, not the point 0.5+0.5i.
		float distance = (float)(factor * firstDistance + mu * secondDistance);
		float angle = (float)(factor * firstAngle + mu * secondAngle);

		this.real = distance * (float)Math.cos(angle);
		this.imag = distance * (float)Math.sin(angle);
	}

	
	/**
	 * Subtracts the given complex number from this.
	 * @param real
	 * @param imaginary
	 */
	public void sub(float real, float imaginary) {
		this.real -= real;
		this.imag -= imaginary;
	}
	
	/**
	 * Subtracts the given complex number from this
	 * @param other
	 */
	public void sub(ComplexNumber other) {
		this.sub(other.real, other.imag);
	}

	public String toString() {
		return "Complex(" + real + ", " + imag + "i)";
	}
}
