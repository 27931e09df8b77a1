/*
 * Mutable record of one plant sample, filled field by field through setters and shown by
 * getDescription. A new instance starts with dateSampled set to its creation time, both flags
 * false and an empty picture list; every other field is null until set. Application holds one
 * shared instance as the current sample.
 */
package welrino.com.planttissueplus.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Sample implements IDescriptable {
  private String barcode;
  private String sampleDescription;
  /**
   * Set at construction, so a sample keeps its creation time unless setDateSampled replaces it.
   */
  private Date dateSampled = new Date();
  private Long growerID;
  private String growerName;
  private Long farmID;
  private String farmDescription;
  private Long fieldID;
  private String fieldDescription;
  private String cropName;
  private Long stageOfGrowthID;
  private String stageOfGrowth;
  private String variety;
  /**
   * The flags are boxed, so a setter call with null stores null and the getter then returns null
   * rather than false.
   */
  private Boolean isSoliSampleIncluded = false;
  private Date fiftyPctEmergenceDate;
  private Boolean isResubmit = false;
  private Long packageID;
  /**
   * Coordinates are kept as text, not numbers.
   */
  private String latitude;
  private String longitude;
  private String additionalInformation;
  /**
   * Starts empty rather than null, so callers can add to it without a null check.
   */
  private List<String> pictures = new ArrayList<>();

  public String getBarcode() {
    return barcode;
  }

  public void setBarcode(String barcode) {
    this.barcode = barcode;
  }

  public String getSampleDescription() {
    return sampleDescription;
  }

  public void setSampleDescription(String sampleDescription) {
    this.sampleDescription = sampleDescription;
  }

  public Date getDateSampled() {
    return dateSampled;
  }

  public void setDateSampled(Date dateSampled) {
    this.dateSampled = dateSampled;
  }

  public Long getGrowerID() {
    return growerID;
  }

  public void setGrowerID(Long growerID) {
    this.growerID = growerID;
  }

  public String getGrowerName() {
    return growerName;
  }

  public void setGrowerName(String growerName) {
    this.growerName = growerName;
  }

  public Long getFarmID() {
    return farmID;
  }

  public void setFarmID(Long farmID) {
    this.farmID = farmID;
  }

  public String getFarmDescription() {
    return farmDescription;
  }

  public void setFarmDescription(String farmDescription) {
    this.farmDescription = farmDescription;
  }

  public Long getFieldID() {
    return fieldID;
  }

  public void setFieldID(Long fieldID) {
    this.fieldID = fieldID;
  }

  public String getFieldDescription() {
    return fieldDescription;
  }

  public void setFieldDescription(String fieldDescription) {
    this.fieldDescription = fieldDescription;
  }

  public String getCropName() {
    return cropName;
  }

  public void setCropName(String cropName) {
    this.cropName = cropName;
  }

  public Long getStageOfGrowthID() {
    return stageOfGrowthID;
  }

  public void setStageOfGrowthID(Long stageOfGrowthID) {
    this.stageOfGrowthID = stageOfGrowthID;
  }

  public String getStageOfGrowth() {
    return stageOfGrowth;
  }

  public void setStageOfGrowth(String stageOfGrowth) {
    this.stageOfGrowth = stageOfGrowth;
  }

  public String getVariety() {
    return variety;
  }

  public void setVariety(String variety) {
    this.variety = variety;
  }

  public Boolean getIsSoliSampleIncluded() {
    return isSoliSampleIncluded;
  }

  public void setIsSoliSampleIncluded(Boolean soliSampleIncluded) {
    isSoliSampleIncluded = soliSampleIncluded;
  }

  public Date getFiftyPctEmergenceDate() {
    return fiftyPctEmergenceDate;
  }

  public void setFiftyPctEmergenceDate(Date fiftyPctEmergenceDate) {
    this.fiftyPctEmergenceDate = fiftyPctEmergenceDate;
  }

  public Boolean getIsResubmit() {
    return isResubmit;
  }

  public void setIsResubmit(Boolean resubmit) {
    isResubmit = resubmit;
  }

  public Long getPackageID() {
    return packageID;
  }

  public void setPackageID(Long packageID) {
    this.packageID = packageID;
  }

  public String getLatitude() {
    return latitude;
  }

  public void setLatitude(String latitude) {
    this.latitude = latitude;
  }

  public String getLongitude() {
    return longitude;
  }

  public void setLongitude(String longitude) {
    this.longitude = longitude;
  }

  public String getAdditionalInformation() {
    return additionalInformation;
  }

  public void setAdditionalInformation(String additionalInformation) {
    this.additionalInformation = additionalInformation;
  }

  /**
   * Returns the stored list itself, so changes made through it change this sample.
   */
  public List<String> getPictures() {
    return pictures;
  }

  /**
   * Keeps the given list reference, so later changes to that list show up here; passing null
   * replaces the empty default.
   */
  public void setPictures(List<String> pictures) {
    this.pictures = pictures;
  }

  @Override
  public String getDescription() {
    // No locale is given, so the date is written with the device's default locale and time zone;
    // HH is the 24-hour clock.
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm");
    // Gives two lines: the barcode, such as 015-FCD, then the date in MM/dd/yy HH:mm form, a tab
    // and the grower name. A null barcode or grower name appears as the text null.
    return getBarcode() + '\n' + format.format(getDateSampled()) + "\t" + getGrowerName();
  }
}
