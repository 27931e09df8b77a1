/*
 * Plain data holder for a farm: an id, the id of its grower, and a description that serves as its
 * IDescriptable display text.
 */
package welrino.com.planttissueplus.model;

public class Farm implements IDescriptable {
  Long id;
  Long growerID;
  String description;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getGrowerID() {
    return growerID;
  }

  public void setGrowerID(Long growerID) {
    this.growerID = growerID;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
