/*
 * Package with an id and a description, read-only here because it has no setters.
 */
package welrino.com.planttissueplus.model;

public class Package implements IDescriptable {
  private Long id;
  private String description;

  public Long getId() {
    return id;
  }

  @Override
  public String getDescription() {
    return description;
  }
}
