package welrino.com.planttissueplus.model;

// Class represent a generic response from the service which can be either a success or error
public class Response<T> {
  public Response(T item) {
    this.item = item;
  }
  public Response(Error error) {
    this.error = error;
  }


  private Error error;

  public boolean success() {
    return this.item != null;
  }

  private T item;

  public T getItem() {
    return this.item;
  }

  public Error getError() {
    return this.error;
  }
}
