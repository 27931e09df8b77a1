/*
 * Variety carrying only a description, which can be set and is read through IDescriptable.
 */
package welrino.com.planttissueplus.model;

public class Variety implements IDescriptable {
  private String description;

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
