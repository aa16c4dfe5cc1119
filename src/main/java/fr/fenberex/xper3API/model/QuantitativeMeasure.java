/*
 * Holds one quantitative measure: optional min, max, mean, standard deviation and lower and upper
 * method-uncertainty values, plus flags for whether each end of the interval is included. Every
 * interval operation uses getCalculatedMinimum and getCalculatedMaximum, which take an explicit
 * bound, else the method uncertainty, else mean plus or minus two standard deviations. isNotFilled
 * reports a missing derived bound, and the comparison, containment and overlap methods check it
 * first so they never unbox a null bound. Each comparison can work on the derived intervals or on
 * the means alone, and returns null when the values it needs are absent.
 */
package fr.fenberex.xper3API.model;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;

/**
 * The QuantitativeMeasure class represents a quantitative measure in a data matrix.
 * It contains various observation parameters such as the "standard deviation" or "lower uncertainty of measurement" from which max and min 
 * values can be calculated.
 */
@Entity
public class QuantitativeMeasure extends AbstractDatasetObject {

	//Fields and getters/setters
	@Column(nullable = true)
	private Double max = null;

	public Double getMax() {
		return max;
	}

	public void setMax(Double max) {
		this.max = max;
	}

	@Column(nullable = true)
	private Double mean = null;

	public Double getMean() {
		return mean;
	}

	public void setMean(Double mean) {
		this.mean = mean;
	}

	@Column(nullable = true)
	private Double min = null;

	public Double getMin() {
		return min;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	@Column(nullable = true)
	private Double sd = null;

	public Double getSD() {
		return sd;
	}

	public void setSD(Double sd) {
		this.sd = sd;
	}

	/**
	 * sd must be set, since unboxing a null sd throws NullPointerException; sd 1.5 gives 2.25.
	 */
	public Double calculateVariance(){
		return sd*sd;
	}
	
	/**
	 * defineVariance(4) sets sd to 2.0; a negative variance yields NaN.
	 */
	public void defineVariance(double variance){
		this.sd= Math.sqrt(variance);
	}
	
	@Column(nullable = true)
	private Double uMethLower = null;

	public Double getUMethLower() {
		return uMethLower;
	}

	public void setUMethLower(Double uMethLower) {
		this.uMethLower = uMethLower;
	}

	@Column(nullable = true)
	private Double uMethUpper = null;

	public Double getUMethUpper() {
		return uMethUpper;
	}

	public void setUMethUpper(Double uMethUpper) {
		this.uMethUpper = uMethUpper;
	}

	/**
	 * Defaults to true and picks the opening bracket in toStringInterval.
	 */
	@Column(nullable = false)
	@Type(type = "boolean")
	private boolean minInclude = true;

	public boolean isMinInclude() {
		return minInclude;
	}

	public void setMinInclude(boolean minInclude) {
		this.minInclude = minInclude;
	}

	/**
	 * Besides choosing the closing bracket, this decides whether contains compares upper bounds
	 * inclusively.
	 */
	@Column(nullable = false)
	@Type(type = "boolean")
	private boolean maxInclude = true;

	public boolean isMaxInclude() {
		return maxInclude;
	}

	public void setMaxInclude(boolean maxInclude) {
		this.maxInclude = maxInclude;
	}
	
	

	// Methods
	@Override
	public String toString() {
		// Absent values print as empty text rather than null, so a measure with only mean 4.0
		// shows "Min=  Max=  Mean=4.0 ...".
		return "Min=" + (min != null ? min : "") + "  Max="
				+ (max != null ? max : "") + "  Mean="
				+ (mean != null ? mean : "") + "  SD="
				+ (sd != null ? sd : "") + "  UMethLower="
				+ (uMethLower != null ? uMethLower : "") + "  UMethUpper="
				+ (uMethUpper != null ? uMethUpper : "");
	}

	public String toStringInterval(String unit){
		// A null or empty unit leaves the interval text unchanged; otherwise it is appended, e.g.
		// "[1.0, 3.0] (mm)".
		if(unit!=null&&!unit.equals("")){
			return toStringInterval()+" ("+unit+")";
		}else{
			return toStringInterval();
		}
	}
	public String toStringInterval(){
		String start = null;
		String end = null;
		// An excluded bound gets a bracket facing away, so min 1, max 3 with maxInclude false
		// gives "[1.0, 3.0[". A missing derived bound prints as null.
		if(isMinInclude()) 
			start = "[";
		else
			start = "]";
		if(isMaxInclude())
			end = "]";
		else
			end = "[";
		return start+this.getCalculatedMinimum()+", "+this.getCalculatedMaximum()+end;
		
	}
	
	/**
	 * Example: with no min or uMethLower, mean 10 and sd 1.5 give 10 - 3 = 7.0. Returns null when
	 * no source applies, which is what isNotFilled tests.
	 */
	public Double getCalculatedMinimum(){
		if(min != null){
			return min;
		} else if(uMethLower != null){
			return uMethLower;
		} else if(sd != null && mean != null){
			return new Double(mean.doubleValue()-(2*sd.doubleValue()));
		}
		return null;		
	}

	/**
	 * Same precedence with max and uMethUpper; mean 10 and sd 1.5 give 13.0.
	 */
	public Double getCalculatedMaximum(){
		if(max != null){
			return new Double(max.doubleValue());
		} else if(uMethUpper != null){
			return new Double(uMethUpper.doubleValue());
		} else if(sd != null && mean != null){
			return new Double(mean.doubleValue()+(2*sd.doubleValue()));
		}
		return null;		
	}
	
	/**
	 * True when at least one end of the argument's derived interval lies inside this one, so a
	 * partial overlap counts. The lower test is always inclusive; the upper one is inclusive only
	 * when maxInclude is set. Example: this [0, 10] and argument [5, 20] give true because 5 lies
	 * inside.
	 */
	public boolean contains(QuantitativeMeasure quantitativeMeasure){
		if (quantitativeMeasure==null)
			return false;
		if(this.isNotFilled()||quantitativeMeasure.isNotFilled()) return false;
		if(this.maxInclude){
			if ((quantitativeMeasure.getCalculatedMinimum() >= this.getCalculatedMinimum() &&
					quantitativeMeasure.getCalculatedMinimum() <= this.getCalculatedMaximum()) ||
					(quantitativeMeasure.getCalculatedMaximum() >= this.getCalculatedMinimum() &&
							quantitativeMeasure.getCalculatedMaximum() <= this.getCalculatedMaximum()))
				return true;
		}
		else{
			if ((quantitativeMeasure.getCalculatedMinimum() >= this.getCalculatedMinimum() &&
					quantitativeMeasure.getCalculatedMinimum() < this.getCalculatedMaximum()) ||
					(quantitativeMeasure.getCalculatedMaximum() >= this.getCalculatedMinimum() &&
							quantitativeMeasure.getCalculatedMaximum() < this.getCalculatedMaximum()))
				return true;
		}
		return false;		
	}
	
	/**
	 * Returns the share of the argument's derived interval covered by this one. Example: this [0,
	 * 10] and argument [5, 20] overlap on [5, 10], giving 5/15 ≈ 0.333. An empty or single-point
	 * overlap leaves 0. Since min < max forces the argument's width above zero, the divisor is
	 * never zero.
	 */
	public float containsPercent(QuantitativeMeasure quantitativeMeasure) {
		float result = 0;
		if (quantitativeMeasure == null)
			return result;
		if(this.isNotFilled()||quantitativeMeasure.isNotFilled()) return result;
		double min;
		double max;
		if (this.getCalculatedMinimum() > quantitativeMeasure.getCalculatedMinimum())
			min = this.getCalculatedMinimum();
		else
			min = quantitativeMeasure.getCalculatedMinimum();
		if(this.getCalculatedMaximum() > quantitativeMeasure.getCalculatedMaximum())
			max = quantitativeMeasure.getCalculatedMaximum();
		else
			max = this.getCalculatedMaximum();
		if(min<max)
			result = (float) ((max-min)/(quantitativeMeasure.getCalculatedMaximum()-quantitativeMeasure.getCalculatedMinimum()));
		return result;
	}
	
	/**
	 * In interval mode this measure must lie wholly above the argument: its minimum beats the
	 * argument's maximum, strictly or with equality allowed. In mean mode a missing mean on either
	 * side gives null.
	 */
	public Boolean isGreaterThan(QuantitativeMeasure quantitativeMeasure, boolean compareIntervals, boolean strictly) {
		if(quantitativeMeasure == null || this.isNotFilled() || quantitativeMeasure.isNotFilled()) return null;
		if(compareIntervals){
			if(strictly)
				return (this.getCalculatedMinimum() > quantitativeMeasure.getCalculatedMaximum());
			else
				return (this.getCalculatedMinimum() >= quantitativeMeasure.getCalculatedMaximum());
		}
		else
			return (this.getMean() != null && quantitativeMeasure.getMean() != null) ? (this.getMean() > quantitativeMeasure.getMean()) : null;
	}
	
	public Boolean isGreaterThan(double value, boolean compareIntervals) {
		if(this.isNotFilled()) return null;
		if(compareIntervals){
			return (this.getCalculatedMinimum() > value);
		}
		else
			return (this.getMean() != null) ? (this.getMean() > value) : null;
	}
	
	/**
	 * In interval mode this is true when this interval lies wholly above the argument, or when its
	 * minimum falls inside the argument and its maximum goes past the argument's. Example: [5, 15]
	 * against [0, 10] gives true, while [5, 10] gives false because the maxima are equal.
	 */
	public Boolean isGreaterOrEqualTo(QuantitativeMeasure quantitativeMeasure, boolean compareIntervals) {
		if(quantitativeMeasure == null || this.isNotFilled() || quantitativeMeasure.isNotFilled()) return null;
		if(compareIntervals){
			return ((this.getCalculatedMinimum() > quantitativeMeasure.getCalculatedMaximum()) ||
					((this.getCalculatedMinimum() >= quantitativeMeasure.getCalculatedMinimum()) && (this.getCalculatedMinimum() <= quantitativeMeasure.getCalculatedMaximum())
					&&(this.getCalculatedMaximum() > quantitativeMeasure.getCalculatedMaximum())));
		}
		else
			return (this.getMean() != null && quantitativeMeasure.getMean() != null) ? (this.getMean() >= quantitativeMeasure.getMean()) : null;
	}
	
	public Boolean isGreaterOrEqualTo(double value, boolean compareIntervals) {
		if(this.isNotFilled()) return null;
		if(compareIntervals){
			return (this.getCalculatedMinimum() >= value);
		}
		else
			return (this.getMean() != null) ? (this.getMean() >= value) : null;
	}
	
	/**
	 * Mirror of isGreaterThan: this maximum must be below the argument's minimum.
	 */
	public Boolean isLowerThan(QuantitativeMeasure quantitativeMeasure, boolean compareIntervals, boolean strictly) {
		if(quantitativeMeasure == null || this.isNotFilled() || quantitativeMeasure.isNotFilled()) return null;
		if(compareIntervals){
			if(strictly)
				return (this.getCalculatedMaximum() < quantitativeMeasure.getCalculatedMinimum());
			else
				return (this.getCalculatedMaximum() <= quantitativeMeasure.getCalculatedMinimum());
		}
		else
			return (this.getMean() != null && quantitativeMeasure.getMean() != null) ? (this.getMean() < quantitativeMeasure.getMean()) : null;
	}
	
	public Boolean isLowerThan(double value, boolean compareIntervals) {
		if(this.isNotFilled()) return null;
		if(compareIntervals){
			return (this.getCalculatedMaximum() < value);
		}
		else
			return (this.getMean() != null) ? (this.getMean() < value) : null;
	}
	
	/**
	 * Mirror of isGreaterOrEqualTo. Example: [0, 5] against [3, 10] gives true, since 5 lies
	 * inside and 0 starts lower.
	 */
	public Boolean isLowerOrEqualTo(QuantitativeMeasure quantitativeMeasure, boolean compareIntervals) {
		if(quantitativeMeasure == null || this.isNotFilled() || quantitativeMeasure.isNotFilled()) return null;
		if(compareIntervals){
			return ((this.getCalculatedMaximum() < quantitativeMeasure.getCalculatedMinimum()) ||
					((this.getCalculatedMaximum() >= quantitativeMeasure.getCalculatedMinimum()) && (this.getCalculatedMaximum() <= quantitativeMeasure.getCalculatedMaximum())
					&&(this.getCalculatedMinimum() < quantitativeMeasure.getCalculatedMinimum())));
		}
		else
			return (this.getMean() != null && quantitativeMeasure.getMean() != null) ? (this.getMean() <= quantitativeMeasure.getMean()) : null;
	}
	
	public Boolean isLowerOrEqualTo(double value, boolean compareIntervals) {
		if(this.isNotFilled()) return null;
		if(compareIntervals){
			return (this.getCalculatedMaximum() <= value);
		}
		else
			return (this.getMean() != null) ? (this.getMean() <= value) : null;
	}
	
	/**
	 * The argument must not be null. Unfilled cases come first: two unfilled measures give false,
	 * a filled one is never wider than an unfilled one, and an unfilled one counts as wider than a
	 * filled one. Otherwise this interval must cover both ends of the argument; [0, 10] is wider
	 * than [2, 10] only when strictly is false.
	 */
	public boolean isWiderThan(QuantitativeMeasure quantitativeMeasure, boolean strictly) {
		if(this.isNotFilled() && quantitativeMeasure.isNotFilled())
			return false;
		else if(!this.isNotFilled() && quantitativeMeasure.isNotFilled())
			return false;
		else if(this.isNotFilled() && !quantitativeMeasure.isNotFilled())
			return true;
		if(strictly){
			if(this.getCalculatedMinimum() < quantitativeMeasure.getCalculatedMinimum() && this.getCalculatedMaximum() > quantitativeMeasure.getCalculatedMaximum())
				return true;
		}
		else if(!strictly){
			if(this.getCalculatedMinimum() <= quantitativeMeasure.getCalculatedMinimum() && this.getCalculatedMaximum() >= quantitativeMeasure.getCalculatedMaximum())
				return true;
		}
		return false;
	}
	
	/**
	 * Partial overlap only: true when exactly one end of this interval falls inside the other. It
	 * is false when either interval strictly contains the other or both are equal, and when either
	 * measure has no bounds.
	 */
	public boolean isOverlapping(QuantitativeMeasure quantitativeMeasure) {
		// isEqualTo returns null for unfilled measures, so testing against Boolean.FALSE sends
		// both equal and unfilled pairs to false.
		if(this.isWiderThan(quantitativeMeasure,true)||quantitativeMeasure.isWiderThan(this,true)||!Boolean.FALSE.equals(this.isEqualTo(quantitativeMeasure,true)))
			return false;
		else if ((this.getCalculatedMaximum() >= quantitativeMeasure.getCalculatedMinimum() && this.getCalculatedMaximum() <= quantitativeMeasure.getCalculatedMaximum()) || (this.getCalculatedMinimum() >= quantitativeMeasure.getCalculatedMinimum() && this.getCalculatedMinimum() <= quantitativeMeasure.getCalculatedMaximum())) return true; 
		
		return false;
	}
	
	/**
	 * Bounds or means must match exactly as doubles, and the include flags are ignored.
	 */
	public Boolean isEqualTo(QuantitativeMeasure quantitativeMeasure, boolean compareIntervals) {
		if(quantitativeMeasure == null || this.isNotFilled() || quantitativeMeasure.isNotFilled()) return null;
		if(compareIntervals){
			return (this.getCalculatedMaximum().doubleValue() == quantitativeMeasure.getCalculatedMaximum().doubleValue() &&
					this.getCalculatedMinimum().doubleValue() == quantitativeMeasure.getCalculatedMinimum().doubleValue());
		}
		else
			return (this.getMean() != null && quantitativeMeasure.getMean() != null) ? (this.getMean().doubleValue() == quantitativeMeasure.getMean().doubleValue()) : null;
	}
	
	/**
	 * The value only has to fall within the closed derived interval, whatever the include flags
	 * say; 3 against [1, 3] gives true.
	 */
	public Boolean isEqualTo(double value, boolean compareIntervals) {
		if(this.isNotFilled()) return null;
		if(compareIntervals){
			return ((this.getCalculatedMaximum() >= value) &&
					(this.getCalculatedMinimum() <= value));
		}
		else
			return (this.getMean() != null) ? (this.getMean() == value) : null;
	}
	
	/**
	 * A mean without sd, for example, leaves both derived bounds null and so counts as unfilled.
	 */
	public boolean isNotFilled(){
		if (this.getCalculatedMinimum() == null || this.getCalculatedMaximum() == null){
			return true;
		}
		else return false;
	}
	
	/**
	 * Copies id and version too; copy() transfers the same fields except those two.
	 */
	@Override
	public QuantitativeMeasure clone(){
		QuantitativeMeasure copy = new QuantitativeMeasure();
		copy.setId(this.getId());
		copy.setMax(max);
		copy.setMaxInclude(maxInclude);
		copy.setMin(min);
		copy.setMinInclude(minInclude);
		copy.setSD(sd);
		copy.setUMethLower(uMethLower);
		copy.setUMethUpper(uMethUpper);
		copy.setMean(mean);
		copy.setVersion(this.getVersion());
		return copy;
	}
	
	public QuantitativeMeasure copy(){
		QuantitativeMeasure copy = new QuantitativeMeasure();
		copy.setMax(max);
		copy.setMaxInclude(maxInclude);
		copy.setMin(min);
		copy.setMinInclude(minInclude);
		copy.setSD(sd);
		copy.setUMethLower(uMethLower);
		copy.setUMethUpper(uMethUpper);
		copy.setMean(mean);		
		return copy;
	}
}
