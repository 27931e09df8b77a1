/*
 * Crop whose only field, the description, is exposed through IDescriptable.
 */
package welrino.com.planttissueplus.model;

public class Crop implements IDescriptable {
  private String description;

  @Override
  public String getDescription() {
    return description;
  }
}
