/*
 * Fits a continuous piecewise linear curve to nPoints samples by Bayesian model averaging over
 * every ordered placement of a fixed number of cut points. Each cut has its own increasing list of
 * candidate sample indices, and a successor map links each candidate to the first candidate of the
 * next cut that lies to its right. modelIterator and next use the lists and the map to enumerate
 * placements. For each placement, analyseAll builds a design matrix with B and applies a conjugate
 * posterior update, keeping one posterior per placement in models. approximationCurve and
 * cutDistribution weight those posteriors by their simplified log evidence, and model keys hold
 * indices into the candidate lists that existed when each model was created.
 */
package com.norratro.maths.curve;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

//Bayesian piecewise linear regression with a fixed number of cut points and unknown cut point locations. 
//Piecewise linear curves continuous at cut points... 

public class PiecewiseLinearRegression  {
	private int nCutPoints;
	private int nPoints;
	/**
	 * Incremented once per analyseAll call and read nowhere else in this class.
	 */
	private int nCurvesAnalysed;
	private boolean useOrthogonalBasis;


	/**
	 * Arrays have identity equality, so this map relies on the content comparator built in the
	 * constructor. Keys hold candidate indices into possibleCutLocations, one per cut, not sample
	 * indices.
	 */
	private TreeMap<int[],PiecewiseLinearRegressionPrior>models;//models are uniquely identified by the location of cut points
			
	private PiecewiseLinearRegressionPrior defaultPrior;

	private ArrayList<int[]>possibleCutLocations = null;//possible cut locations, for each cut point, sorted increasingly 
	private ArrayList<int[]>possibleCutLocationsMap;//for each candidate of cut a: first candidate index of cut a+1 with a greater location (-1 if none)

	/**
	 * Candidate cuts default to every interior sample index 1..nPoints-2, and suggestPrior gives
	 * each coefficient zero prior precision.
	 */
	public PiecewiseLinearRegression(int _nCutPoints,int _nPoints,boolean useOrthogonalBasis){
		this(_nCutPoints, _nPoints, suggestPrior(_nCutPoints),_nPoints-2,useOrthogonalBasis);
	}

	public PiecewiseLinearRegression(int _nCutPoints,int _nPoints){
		this(_nCutPoints, _nPoints, suggestPrior(_nCutPoints),_nPoints-2,false);
	}

	public PiecewiseLinearRegression(int _nCutPoints,int _nPoints,int nPossibleCutLocations){
		this(_nCutPoints, _nPoints, suggestPrior(_nCutPoints),nPossibleCutLocations,false);
	}

	/**
	 * Java zero-fills the array, index 0 included, so the result is 2+nCutPoints zeros: zero prior
	 * precision for the bias, the slope and each hinge coefficient.
	 */
	private static double [] suggestPrior(int nCutPoints){
		double[] r= new double[2+nCutPoints];//0=a0 1=a1 2=a2 3=a3 ... 
		for(int i=1;i<r.length;i++){
			r[i]=0;
		}
		return r;
	}
	
	public PiecewiseLinearRegression(int _nCutPoints,int _nPoints, double[]Vprior){
		this(_nCutPoints,_nPoints, Vprior,_nPoints-2,false);
	}


	/**
	 * Vprior is the diagonal of the prior precision, and a single value is copied to every
	 * coefficient. The prior mean is zero and the noise prior starts at a=b=1. The constructor
	 * throws if there are fewer interior indices than cuts; for example, nPoints=3 leaves one
	 * location, so two cuts fail.
	 */
	public PiecewiseLinearRegression(int _nCutPoints,int _nPoints,double[]Vprior,int nPossibleCutLocations,boolean useOrthogonalBasis){
		this.useOrthogonalBasis=useOrthogonalBasis;
		this.nCurvesAnalysed=0;
		nCutPoints=_nCutPoints;
		nPoints=_nPoints;

		//map keys
		models = new TreeMap<int[],PiecewiseLinearRegressionPrior>(new Comparator<int[]>(){
			public int compare(int[] t, int[] t2) {
				if(t.length>t2.length)return  1; //by length, then lexicographic order
				if(t.length<t2.length)return -1;
				for(int i=0;i<t.length;i++){
					if(t[i]>t2[i])return  1;
					if(t[i]<t2[i])return -1;
				}
				return 0;
			}});
		if(Vprior.length!= this.nCoefficients() && Vprior.length!=1){
			throw new IllegalArgumentException("Vprior should have length "+this.nCoefficients());
		}
		if(Vprior.length==1){
			double V=Vprior[0];
			Vprior=new double[this.nCoefficients()];
			for(int i=0;i< this.nCoefficients();i++)Vprior[i]=V;
		}

		defaultPrior = new PiecewiseLinearRegressionPrior();
		defaultPrior.m=new Matrix(this.nCoefficients(), 1);
		defaultPrior.Vinv=new Matrix(this.nCoefficients(), this.nCoefficients());
		for(int i=0;i< this.nCoefficients();i++){
			defaultPrior.Vinv.set(i, i, Vprior[i]);
		}
		defaultPrior.a=1;
		defaultPrior.b=1;
		
		if(nPossibleCutLocations()<nCutPoints)throw new IllegalArgumentException("(nCutPoints="+nCutPoints+") > (nPossibleCutLocations()="+nPossibleCutLocations()+")");
		buildPossibleCutLocations(nPossibleCutLocations);
		buildPossibleCutLocationsMap();
	}

	// resolution = number of candidate locations spread over [min,max]
	public void setPossibleCutLocations(int pointIndex,int min, int max, int resolution){
		if(possibleCutLocations==null){
			possibleCutLocations=new ArrayList<int[]>(nCutPoints);
			for(int i=0;i<nCutPoints;i++){
				possibleCutLocations.add(null);
			}
		}
		// More than max-min+1 strictly increasing integers cannot fit in [min,max].
		if(resolution>max-min+1 || max<min)throw new IllegalArgumentException("wrong indices "+min+" "+max+" "+resolution);
		int start=min,end=max;
		int[]points = new int[resolution];
		points[0]=start;
		points[resolution-1]=end;
		for(int i=1;i<resolution-1;i++){
			points[i]=(int)(start + (double)i/(resolution-1)*(end-start));
			if(points[i]<=points[i-1])points[i]=points[i-1]+1;
		}
		possibleCutLocations.set(pointIndex, points);
		buildPossibleCutLocationsMap();
	}

	/**
	 * Example: cut 0 candidates at 1, 4, 8 and cut 1 candidates at 3, 5, 8 give the map 0, 1, -1,
	 * because location 8 has no cut 1 candidate strictly to its right.
	 */
	private void buildPossibleCutLocationsMap(){
		//create map to have correspondance between index of cut point i and i+1 having index greater
		if(possibleCutLocations.size()-1<=0){
			possibleCutLocationsMap=new ArrayList<int[]>(0);
			return;
		}
		possibleCutLocationsMap = new ArrayList<int[]>(possibleCutLocations.size()-1);//no need to map index of the last cut

		for(int pointIndex=0;pointIndex<possibleCutLocations.size()-1;pointIndex++){ //no need to map index of the last cut
			int[] pointIndexCurrent=possibleCutLocations.get(pointIndex+0);
			int[] pointLocationNext=possibleCutLocations.get(pointIndex+1);
			int[] map = new int[pointIndexCurrent.length];//one for each possible location

			for(int candidateIndex=0;candidateIndex< pointIndexCurrent.length;candidateIndex++){
				map[candidateIndex]=-1;
				for(int _candidateIndex=0;_candidateIndex< pointLocationNext.length;_candidateIndex++){
					if(pointLocationNext[_candidateIndex]>pointIndexCurrent[candidateIndex]){
						map[candidateIndex]=_candidateIndex;
						break;
					}
				}
			}	
			possibleCutLocationsMap.add(map);
		}

	}

	private void buildPossibleCutLocations(int nPossibleCutLocations){
		possibleCutLocations=new ArrayList<int[]>(nCutPoints);
		for(int i=0;i<nCutPoints;i++){
			possibleCutLocations.add(null);
			setPossibleCutLocations(i,1,nPoints-2,nPossibleCutLocations);
		}
	}

	
	/**
	 * Sums the locations n weighted by y; since cutDistribution's output sums to one, the result
	 * is the expected cut location.
	 */
	private static double mean(int [] n,double[] y){
		double r=0;
		for(int i=0;i< y.length;i++){
			 r+=y[i]*n[i];
		}
		return r;
	}
	
	/**
	 * Weighted standard deviation of the locations around the value from mean.
	 */
	private static double sigma(int [] n, double[] y){
		double m = mean(n, y);
		double r=0;
		for(int i=0;i< y.length;i++){
			r+=Math.pow(n[i]-m,2)*y[i];
		}
		return Math.sqrt(r);
	}
	
	/**
	 * Re-centres one cut's candidates on its posterior mean ± nSigma standard deviations, clipped
	 * to [1,nPoints-2]. Model keys created earlier keep indices into the replaced list.
	 */
	public void refinePossibleCutLocations(int pointIndex,int resolution,int nSigma){
		double[] y = cutDistribution(pointIndex);
		double mean = mean(possibleCutLocations.get(pointIndex), y);
		double sigma = sigma(possibleCutLocations.get(pointIndex), y);
		System.out.println("mean="+mean);
		System.out.println("sigma="+sigma);
		// Widens a small spread so the window covers at least resolution indices. Example:
		// resolution=20, nSigma=2, sigma=3 gives 12<20, so sigma becomes 5 and the window is
		// mean±10.
		if(2*nSigma*sigma<resolution)sigma=resolution/(2.0*nSigma);
		int min=(int)(mean-nSigma*sigma);if(min<1)min=1;
		int max=(int)(mean+nSigma*sigma);if(max>nPoints-2)max=nPoints-2;
		setPossibleCutLocations(pointIndex,min,max,Math.min( resolution,max-min+1));
	}


	public void resetModels(){
		models.clear();
	}

	/**
	 * Returns the posterior-weighted average of each model's fitted curve B·m. Weights are a
	 * softmax of lnPSimplified; for example, two models at -10 and -11 get weights 0.731 and
	 * 0.269.
	 */
	public double[] approximationCurve(List<Vec> points){
		if(models.size()==0)throw new IllegalStateException("approximationCurve called but no data available");
		double[] r=new double[nPoints];
		for(int i=0;i<r.length;i++)r[i]=0;	
		// Subtracting the maximum before exp keeps the best model at exp(0)=1, so the sum z cannot
		// underflow to zero or overflow.
		double maxlnP=Double.NEGATIVE_INFINITY;//max lnP over models
		for( Map.Entry<int[],PiecewiseLinearRegressionPrior> e : models.entrySet() ){ 
			PiecewiseLinearRegressionPrior node = e.getValue();
			maxlnP=Math.max(maxlnP, node.lnPSimplified());
		}		
		double z=0;
		for( Map.Entry<int[],PiecewiseLinearRegressionPrior> e : models.entrySet() ){ 
			PiecewiseLinearRegressionPrior node = e.getValue();
			z += Math.exp(node.lnPSimplified() -maxlnP); 
		}		
		for( Map.Entry<int[],PiecewiseLinearRegressionPrior> e : models.entrySet() ){ //for all regression models
			PiecewiseLinearRegressionPrior node = e.getValue();
			// B has one row per entry of points, while r has nPoints slots.
			Matrix B = B(e.getKey(),points);//design matrix for this model
			double w=Math.exp(node.lnPSimplified() -maxlnP) /z;//weight for this model
			for(int i=0;i<B.getColumnDimension();i++){
				for(int j=0;j<B.getRowDimension();j++){
					r[j]+=w * B.get(j, i)* node.m.get(i, 0);
				}
			}
		}
		return r;
	}

	// distribution normalized so that its values sum to one
	public double[] cutDistribution(int cutIndex){
		if(models.size()==0)throw new IllegalStateException("cutDistribution called but no data available");
		int[] points=possibleCutLocations.get(cutIndex);
		double[] r=new double[possibleCutLocations.get(cutIndex).length];
		for(int i=0;i<points.length;i++)r[i]=0;	
		double maxlnP=Double.NEGATIVE_INFINITY;//max lnP over models
		double sumP=1;
		for( Map.Entry<int[],PiecewiseLinearRegressionPrior> e : models.entrySet() ){ 
			PiecewiseLinearRegressionPrior node=e.getValue();
			maxlnP=Math.max(maxlnP, node.lnPSimplified());
		}		
		for( Map.Entry<int[],PiecewiseLinearRegressionPrior> e : models.entrySet() ){ 
			PiecewiseLinearRegressionPrior node=e.getValue();
			double nodelogP = node.lnPSimplified();
			r[e.getKey()[cutIndex]]+=Math.exp(nodelogP -maxlnP); 
		}
		double _sum=0;
		for(int i=0;i<points.length;i++)_sum+=r[i];
		for(int i=0;i<points.length;i++)r[i]=r[i]/_sum;;
		return r;
	}

	/**
	 * Demo: samples a logistic curve at 300 x values from -15 to 14.9, fits two cuts, then prints
	 * both cut distributions and the averaged curve.
	 */
	public static void main(String[] args) {
		List<Vec> l= new ArrayList<Vec>(300);
		for(int i=0;i<300;i+=1){
			double x=(i-300/2)/10.0;
			l.add(Vecs.xy(x, 1/(1+Math.exp(-x))));
			System.out.println((l.get(l.size()-1)).y());
		}
		System.out.println();


		PiecewiseLinearRegression r=new PiecewiseLinearRegression(2,l.size());

		long before=System.currentTimeMillis();
		r.analyseAll(l);
		long after=System.currentTimeMillis();
		System.out.println("time="+(after-before));
		double[] cd1=r.cutDistribution(0);
		for(int i=0;i<cd1.length;i++){
			System.out.println(r.possibleCutLocations.get(0)[i]+" , "+cd1[i]);
		}
		System.out.println();

		double[] cd2=r.cutDistribution(1);
		for(int i=0;i<cd2.length;i++){
			System.out.println(r.possibleCutLocations.get(1)[i]+" , "+cd2[i]);
		}
		System.out.println();
		double[] a=r.approximationCurve(l);
		for(int i=0;i<a.length;i++){
			System.out.println(a[i]);
		}
	}

	private int leftMostPossibleCutIndex(){
		return 1;
	}

	private int rightMostPossibleCutIndex(){
		return nPoints-2;
	}

	/**
	 * Because the bounds are fixed at 1 and nPoints-2, left and right are both 1 and the result is
	 * nPoints-2; for example, 300 points give 298.
	 */
	private int nPossibleCutLocations(){
		int left = leftMostPossibleCutIndex(); //neighbors
		int right = nPoints-1-rightMostPossibleCutIndex();//neighbors, including last
		return nPoints-left-right;
	}

	/**
	 * Computes the binomial coefficient C(n, nCutPoints), multiplying the falling product before
	 * dividing so each division is exact. Example: n=298 with two cuts gives 298*297/2=44253. It
	 * uses nPossibleCutLocations, whatever the current candidate lists are.
	 */
	public long nModels(){
		int n=nPossibleCutLocations();
		long nModels=1;
		for(int nCutPointsPlaced=n;nCutPointsPlaced>n-nCutPoints;nCutPointsPlaced--)nModels*=nCutPointsPlaced;
		for(int i=nCutPoints;i>0;i--)nModels/=i;
		return nModels;
	}

	/**
	 * Builds the first placement in enumeration order: cut 0 at its first candidate, and each
	 * later cut at its first candidate strictly right of the previous cut. Returns null when some
	 * later cut has no such candidate.
	 */
	private int[] modelIterator(){
		int[] points=new int[nCutPoints];	
		//leftmost location for first points, then second to last etc... 
		if(nCutPoints>=1)points[0]=0;
		for(int i=1;i<points.length;i++){
			points[i]=0; //resets
			while(possibleCutLocations.get(i)[points[i]]<=possibleCutLocations.get(i-1)[points[i-1]]){
				points[i]++;
				if(points[i]>=possibleCutLocations.get(i).length)return null;
			}
		}
		return points;
	}

	/**
	 * Advances points in place like an odometer. The latest cut that can move shifts one candidate
	 * right, but only if following the successor maps still places every later cut, and those
	 * later cuts are reset to their leftmost valid candidates. Returns false once no cut can move.
	 */
	private boolean next(int[] points){
		//try to increment the last point first, then the earlier ones, resetting the points after it
		for(int i=1;i<=points.length;i++){
			int currentIndex=points.length-i;
			if(points[currentIndex]>=possibleCutLocations.get(currentIndex).length-1)continue;
			//test if incrementing this point is possible
			boolean possible=true;
			int _candidateIndex = points[currentIndex] + 1;
			// Chains the successor maps from the proposed candidate through each later cut; a -1
			// means the later cuts would run out of room.
			for(int n=1;n<i;n++){
				_candidateIndex =possibleCutLocationsMap.get(currentIndex+n-1)[_candidateIndex];
				if(_candidateIndex<0){
					possible=false;
					break;
				}
			}
			if(possible){
				points[currentIndex]++;
				for(int n=1;n<i;n++){
					points[currentIndex+n]=possibleCutLocationsMap.get(currentIndex+n-1) [points[currentIndex+n-1]];
				}
				return true;
			}
		}
		return false;
	}
	
	public int nCoefficients(){
		return 2+nCutPoints;
	}
	
	
	/**
	 * Columns are bias, slope, then one hinge per cut. The hinge for cut j starts at the x of
	 * sample possibleCutLocations.get(j)[n[j]].
	 */
	private Matrix B(int[] n,List<Vec> points){
		//design matrix: bias, slope, then one column per cut point
		//n=index into the possible cut locations, for each cut point
		if(useOrthogonalBasis){


			// Columns are built in order, and each is orthonormalized against the earlier ones, so
			// m's coefficients refer to this basis rather than to the raw bias, slope and hinges.
			Matrix rr=new Matrix(points.size(),2+nCutPoints);
			for(int j=0;j<2+nCutPoints;j++){
				if(j==0){
					double q = 1/Math.sqrt(points.size());
					for(int i=0;i<points.size();i++){ 
						rr.set(i, j, q);
					}
				}else{
					if(j==1){
						for(int i=0;i<points.size();i++)rr.set(i, j,points.get(i).x());
					}else{ //cut point
						double xCut=points.get(possibleCutLocations.get(j-2)[n[j-2]]).x();
						for(int i=0;i<points.size();i++){
							double x=points.get(i).x();
							if(x<xCut)rr.set(i, j, 0);
							else rr.set(i, j,x-xCut);
						}
					}
					// Each projection is removed from the already-updated column. The earlier
					// columns are already unit length, so no division by their norm is needed.
					for(int prev=0;prev<j;prev++){ //Gram Schmidt to orthogonalize 
						double ps=0;
						for(int i=0;i<points.size();i++){
							ps+=rr.get(i,prev)*rr.get(i,j);
						}
						for(int i=0;i<points.size();i++){
							rr.set(i,j, rr.get(i,j)-ps*rr.get(i,prev));
						}
					}
					double n2=0;
					for(int i=0;i<points.size();i++){
						n2+=Math.pow(rr.get(i, j), 2);
					}
					double norm = Math.sqrt(n2);
					for(int i=0;i<points.size();i++){
						rr.set(i,j, rr.get(i,j)/norm);
					}
				}
			}	
			return rr;
		}else{



			// The slope column runs from 0 to 1 across the x range. Each hinge is zero left of its
			// cut and reaches 1 at the last point, so every curve in this basis is continuous at
			// each cut. Example: for x from 0 to 10 with a cut at 4, the hinge is 0.5 at x=7.
			Matrix rr=new Matrix(points.size(),2+nCutPoints);
			for(int i=0;i<points.size();i++){
				rr.set(i,0,1);//a0 - bias
				rr.set(i,1,(points.get(i).x()-points.get(0).x())/(points.get(points.size()-1).x()-points.get(0).x()));
				for(int j=0;j<nCutPoints;j++){
					double xCut= points.get(possibleCutLocations.get(j)[n[j]]).x(); 
					double x=points.get(i).x();
					if(x<xCut)rr.set(i, 2+j, 0);
					else rr.set(i,2+j,(x-xCut)/(points.get(points.size()-1).x()-xCut));
				}
			}
			return rr;
		}
	}


	/**
	 * Conjugate normal-inverse-gamma update of one placement with one curve: Vinv grows by B'B, m
	 * becomes (Vinv+B'B)^-1(Vinv·m+B'y), a grows by nPoints/2, and b grows by half the residual
	 * term. Repeated analyseAll calls accumulate curves into the same posterior.
	 */
	private void updateAndSave(int[] n,List<Vec> points){
		PiecewiseLinearRegressionPrior node=null;

		if(models.containsKey(n)){
			node=models.get(n);
		}else{
			node = new PiecewiseLinearRegressionPrior(defaultPrior);
			// The key must be cloned because next() mutates n after this call; storing n itself
			// would change a key already inside the TreeMap.
			models.put(n.clone(),node);
		}
		//Vinv,m,a,b
		Matrix B = B(n, points);
		if(useOrthogonalBasis){
			// t holds B'y.
			Matrix t = new Matrix(B.getColumnDimension(),1);
			for(int i=0;i<B.getColumnDimension();i++){
				double nn=0;
				for(int j=0;j<nPoints;j++)nn+=B.get(j, i)*points.get(j).y();
				t.set(i, 0,nn);
			}
			//B'*B == identity for the orthonormal basis
			double nn__=0;
			for(int i=0;i<nPoints;i++)nn__+=Math.pow(points.get(i).y(),2);

			
			Matrix Vinv = node.Vinv;
			Matrix m = node.m;
			double a = node.a;
			double b = node.b;
			Matrix VinvNew = new Matrix(Vinv.getRowDimension(), Vinv.getColumnDimension());
			Matrix VNew = new Matrix(Vinv.getRowDimension(), Vinv.getColumnDimension());
			// Inverting only the diagonal is valid because the default prior precision is
			// diagonal, and adding the identity keeps it diagonal.
			for(int i=0;i<Vinv.getRowDimension();i++){
				VinvNew.set(i, i, Vinv.get(i, i)+1);
				VNew.set(i, i, 1/VinvNew.get(i, i));
			}
			Matrix mNew = VNew.times(Vinv.times(m).plus(t));
			double aNew = a + nPoints/2.0;
			double bNew = b+( m.transpose().times(Vinv).times(m).get(0, 0) + nn__ -mNew.transpose().times(VinvNew).times(mNew).get(0, 0) )/2.0;
			node.Vinv=VinvNew;
			node.m=mNew;
			node.a=aNew;
			node.b=bNew;
		}else{
			Matrix B_ = B.transpose();
			Matrix B2 = B_.times(B);
			Matrix t = new Matrix(B_.getRowDimension(),1);
			for(int i=0;i<B_.getRowDimension();i++){
				double nn=0;
				for(int j=0;j<nPoints;j++)nn+=B_.get(i, j)*points.get(j).y();
				t.set(i, 0,nn);
			}


			double nn__=0;
			for(int i=0;i<nPoints;i++)nn__+=Math.pow(points.get(i).y(),2);

			Matrix Vinv = node.Vinv;
			Matrix m = node.m;
			double a = node.a;
			double b = node.b;
			Matrix VinvNew = Vinv.plus(B2);
			Matrix mNew = VinvNew.inverse().times(Vinv.times(m).plus(t));
			double aNew = a + nPoints/2.0;
			double bNew = b+( m.transpose().times(Vinv).times(m).get(0, 0) + nn__ -mNew.transpose().times(VinvNew).times(mNew).get(0, 0) )/2.0;
			node.Vinv=VinvNew;
			node.m=mNew;
			node.a=aNew;
			node.b=bNew;
		}
	}

	/**
	 * Sorts the caller's list by x in place, checks its size and then updates every placement from
	 * modelIterator onward with this curve.
	 */
	public void analyseAll(List<Vec> points){
		Collections.sort(points, new Comparator<Vec> (){
			@Override
			public int compare(Vec o1, Vec o2) {
				if(o1.x()<o2.x())return -1;
				if(o1.x()>o2.x())return 1;
				return 0;
			}});
		if(points.size()!=nPoints)throw new IllegalArgumentException(nPoints + "!="+points.size());
		nCurvesAnalysed++;
		int[] n=modelIterator();
		do{
			updateAndSave(n,points);
		}while(next(n));
	}

}
