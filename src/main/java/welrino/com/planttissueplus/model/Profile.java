package welrino.com.planttissueplus.model;

// A sample saved under a name, to start later samples from
public class Profile extends Sample {
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDescription() {
    // Lists show a profile by its name rather than by any sample value.
    return name;
  }
}
