/*
 * Carries a label and two ints across Android Parcels. writeToParcel and the private Parcel
 * constructor must use the same order, label then count then size, because values are read back by
 * position.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelRecord implements Parcelable {

  public String label;
  public int count;
  public int size;

  public static final Parcelable.Creator<ParcelRecord> CREATOR = new Parcelable.Creator() {
    @Override
    public ParcelRecord createFromParcel(Parcel source) {//从Parcel中读取数据，返回目标类型的对象
      return new ParcelRecord(source);
    }

    @Override
    public ParcelRecord[] newArray(int size) {//创建指定长度的目标类型的数组
      return new ParcelRecord[size];
    }
  };

  private ParcelRecord(Parcel p) {
    label = p.readString();
    count = p.readInt();
    size = p.readInt();
  }

  public ParcelRecord() {
  }

  @Override
  public int describeContents() {
    // Returns 0 because no file descriptors are written.
    return 0;
  }

  //writeToParcel()可以调用Parcel一系列write方法把类里面的字段写到Parcel对象中
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(label);
    out.writeInt(count);
    out.writeInt(size);
  }
}
