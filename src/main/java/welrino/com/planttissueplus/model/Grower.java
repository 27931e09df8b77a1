/*
 * Grower with an id and a name. getDescription returns the name, so lists display it.
 */
package welrino.com.planttissueplus.model;

public class Grower implements IDescriptable {
  private Long id;
  private String name;

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return name;
  }
}
