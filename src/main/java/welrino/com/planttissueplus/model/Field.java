/*
 * Holds one field's id, the id of its farm, a description, a crop name, a variety and a 50%
 * emergence date. Only the id, the farm id and the description have setters, so the other values
 * stay null unless something outside this class fills them. The description is what IDescriptable
 * exposes to list screens.
 */
package welrino.com.planttissueplus.model;

import java.util.Date;

public class Field implements IDescriptable {
  private Long id;
  private Long farmID;
  private String description;
  private String cropName;
  private String variety;
  private Date fiftyPctEmergenceDate;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getFarmID() {
    return farmID;
  }

  public void setFarmID(Long farmID) {
    this.farmID = farmID;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getCropName() {
    return cropName;
  }

  public String getVariety() {
    return variety;
  }

  /**
   * Returns the stored Date object itself, so a caller that changes it also changes this field.
   */
  public Date getFiftyPctEmergenceDate() {
    return fiftyPctEmergenceDate;
  }
}
