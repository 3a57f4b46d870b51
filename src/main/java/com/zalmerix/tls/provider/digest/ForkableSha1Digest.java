package com.zalmerix.tls.provider.digest;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.DigestAdapter;

/**  
 * Implementation of SHA-1 which can be cloned a limited number of times.
 * <p>
 * All instances share one set of branches. The original instance
 * (branch 0) updates every branch that no clone owns yet, so each
 * clone starts with the state of the original at the time it was made.
 * Each clone then updates only its own branch.
 * </p>
 */
public final class ForkableSha1Digest
    extends DigestAdapter
    implements Cloneable
{
  /**
   * Number of clones made from this instance.
   */
  private int forkCount=0;
  
  /**
   * Holds the branches. Branch 0 belongs to the original instance,
   * each clone owns one of the others.
   */
  private CryptoTransform[] transforms;
  
  /**
   * Marks the branches owned by a clone.
   */
  private boolean[] branchUsed;
  /**
   * Allows the original plus at most 3 clones.
   */
  private static final int BRANCH_COUNT = 4;
  
  /**
   * Saves the branch that should be updated/used.
   */
  private int branchIndex;
  
  
  ////////////////////////////////
  // Constructors
  ////////////////////////////////  
  
  /**  
   * Creates a new instance of this ForkableSha1Digest.
   * 
   * @throws IllegalArgumentException
   *         If the MessageDigest can't be created.
   */
  public ForkableSha1Digest()
      throws IllegalArgumentException
  {
    try{
     // Each branch has its own SHA-1 transform, so the branches can diverge after cloning.
     transforms=new CryptoTransform[BRANCH_COUNT];
     branchUsed=new boolean[BRANCH_COUNT];
     forkCount=0;
     branchIndex=0;
      
      // init all branches.
      for (int i=0; i<BRANCH_COUNT ; i++){
        transforms[i]
        = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "SHA-1");
        branchUsed[i]=false;
      }
      
      // sets all the branches to a fresh state.
      reset();
     
    }
    catch (IllegalArgumentException e)
    {
      // Wraps the failure with a localized message while keeping the cause text.
      throw new IllegalArgumentException( Resources.getMessage("174") + " " + e.getMessage());
    }
    
  }
  
  /**
   * This creates a new <code>ForkableSha1Digest</code> that uses the branch
   * given by <code>oldforkCount</code> and marks it as used.
   * 
   * @param oldTransforms
   *        The branches shared with the original object.
   *        
   * @param oldbranchUsed
   *        The used-branch flags shared with the original object.
   *        
   * @param oldforkCount
   *        The forkCount of the original object.
   */
  private ForkableSha1Digest(CryptoTransform[] oldTransforms, boolean[] oldbranchUsed, int oldforkCount)
  {
    
    // copy the transforms.
    this.branchIndex= oldforkCount;
    // The arrays are shared with the original, not copied, so marking a branch as used here also
    // stops the original from updating it.
    this.transforms=oldTransforms;
    this.branchUsed=oldbranchUsed;
    
    // Once this flag is set, only this clone updates or resets the branch.
    this.branchUsed[branchIndex]=true;
  }  
  
  
  ////////////////////////////////
  // Public Implementation
  ////////////////////////////////
  /**
   * Creates a clone that owns the next free branch.
   * <p>
   * Only the original instance can be cloned, and only until
   * all branches are in use.
   * </p>
   * 
   * @throws CloneNotSupportedException
   *         If this is a clone or no branch is left.
   */
  public Object clone()
      throws CloneNotSupportedException
  {
    
    // Incremented before the checks, so the first clone gets branch 1 and a branch index below
    // BRANCH_COUNT.
    forkCount++;

    // a clone cannot be cloned again.
    if (branchUsed[branchIndex]){
      // A clone's own branch is always marked as used, so this rejects cloning a clone. The
      // original's branch 0 is never marked.
      throw new CloneNotSupportedException(Resources.getMessage("175"));
    }

    // check if there are enough branches to copy to.
    if (forkCount>= BRANCH_COUNT)
    {
      throw new CloneNotSupportedException(Resources.getMessage("175"));
    }


    // returns the cloned state.
    return new ForkableSha1Digest(transforms, branchUsed, forkCount);
  }
  
  /**
   * For the original, every free branch is finished, so they all start fresh again afterwards. The
   * returned value comes from the last free branch.
   */
  public byte[] computeDigest()
  {
    byte[] result=null;
    
    // The original instance finishes every branch that no clone owns.
    if (this.branchIndex == 0){
      for(int i=0; i<BRANCH_COUNT; i++)
      {
        if (branchUsed[i]==false){
          // All free branches have had the same input, so each of them yields the same digest.
          result= transforms[i].transform(null, 0, 0, true);
        }
      }
      
    }
    else {
    
      // compute the digest of the selected fork.
      result= transforms[this.branchIndex].transform(null, 0, 0, true);
    }
    
    reset();
    
    return result;
  }
  
  public String getAlgorithm()
  {
    return "SHA-1";
  }
  
  public int getDigestLength()
  {
    // Asks branch 0 for its size. All branches use the same algorithm, so any branch would give
    // the same length.
    return transforms[0].outputSize(0, true);
  }
  
  public void reset()
  {
    // The original instance resets every branch that no clone owns.
    if (this.branchIndex == 0){
      
      for(int i=0; i<BRANCH_COUNT; i++)
      {
        if (branchUsed[i] == false){
          transforms[i].reset();
          transforms[i].init(5, null, null);
        }
      }
      
    }
    else{
      
     transforms[this.branchIndex].reset();
     transforms[this.branchIndex].init(5, null, null);
    
    }
      
  }

  public void updateByte(byte input)
  {

    // The byte is sent to every free branch, so a clone made later starts with this input already
    // included.
    if (this.branchIndex == 0){
      
      for(int i=0; i<BRANCH_COUNT; i++)
      {
        if(branchUsed[i]==false){
          // A one-byte array is allocated for each branch on every call.
          transforms[i].transform(new byte[] {input}, 0, 1, false);
        }
      }
      
    }
    else {
      transforms[this.branchIndex].transform(new byte[] {input}, 0, 1, false);
    }
  }
 
  public void updateBytes(byte[] bytes)
  {
 
    if (this.branchIndex == 0){
      
      // an update of the original instance must reach
      // every branch that no clone owns.
      for(int i=0; i<BRANCH_COUNT; i++)
      {
        
        if (branchUsed[i]==false){
          transforms[i].transform(bytes, 0, bytes.length, false);
        }
        
      }
      
    }
    
    // branchIndex != 0 : Fork node.
    else {
      
      transforms[this.branchIndex].transform(bytes, 0, bytes.length, false);
      
    }
    
  }

  public void updateRange(byte[] bytes, int startPos, int length)
  {

    if (this.branchIndex == 0){

      // an update of the original instance must reach
      // every branch that no clone owns.
      for(int i=0; i<BRANCH_COUNT; i++)
      {        
        if (branchUsed[i]==false){
          transforms[i].transform(bytes, startPos, length, false);
        }
        
      }

    }
    
    // branchIndex != 0 : Fork node.
    else {           
      // A clone only ever touches its own branch, so it cannot change what the original or another
      // clone computes.
      transforms[this.branchIndex].transform(bytes, startPos, length, false);      
      
    }
    
  }

  
}
