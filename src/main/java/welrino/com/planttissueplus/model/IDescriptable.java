/*
 * Gives a display text; Farm and Sample implement it.
 */
package welrino.com.planttissueplus.model;

public interface IDescriptable {
  public String getDescription();
}
