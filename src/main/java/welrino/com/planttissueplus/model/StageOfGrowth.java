/*
 * Growth stage holding an id, a description and the name of its crop. The class has no setters.
 */
package welrino.com.planttissueplus.model;

public class StageOfGrowth implements IDescriptable {
  private Long id;
  private String description;
  private String cropName;

  public Long getId() {
    return id;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public String getCropName() {
    return cropName;
  }
}
