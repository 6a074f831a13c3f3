/*
 * Stores the signed-in user's account and profile as an ORMLite-mapped row of the userinfo table
 * and passes the same data between Android components as a Parcelable. getDao obtains the table's
 * data-access object from DatabaseHelper on first use and keeps it in a static field shared by
 * every caller. Each field annotated with DatabaseField becomes a column, and the Parcel form
 * carries all those fields in one fixed order that writeToParcel and the Parcel constructor both
 * follow.
 */
package com.prilalio.cartools.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.prilalio.cartools.util.DatabaseHelper;

import java.sql.SQLException;

import org.json.JSONArray;

@DatabaseTable ( tableName = "userinfo" )
public class UserInfo implements Parcelable {

	// Cached for the whole process after the first successful lookup; it is not tied to any one
	// UserInfo instance.
	private static Dao<UserInfo, Integer> dao;

	// Returns the cached DAO. If DatabaseHelper throws SQLException, the error is only printed and
	// null is returned, so callers must handle null; because the field stays null, the next call
	// tries again.
	public static Dao<UserInfo, Integer> getDao () {
		if ( dao == null ) {
			try {
				dao = DatabaseHelper.getInstance ().getDao ( UserInfo.class );
			} catch ( SQLException e ) {
				e.printStackTrace ();
			}
		}
		return dao;
	}

	// Integer rather than int so the id can be null before the row is inserted; with generatedId
	// the database assigns it on create.
	@DatabaseField( generatedId = true )
	private Integer id;
	@DatabaseField
	private int userid;
	@DatabaseField
	private String username;
	@DatabaseField
	private String userpass;
	@DatabaseField
	private String aliasname;
	@DatabaseField
	private String avatar;
	@DatabaseField
	private String authtoken;
	@DatabaseField
	private int logincount;
	@DatabaseField
	private String logindate;
	@DatabaseField
	private int isdata;
	// Holds JSON array text; getObjectidStr reads the first element from it.
	@DatabaseField
	private String objectid;
	@DatabaseField
	private String sim;
	@DatabaseField
	private int logintype;
	@DatabaseField
	private String loginpassword;
	@DatabaseField
	private String idcard;
	@DatabaseField
	private int driveryear;
	@DatabaseField
	private int sex;
	@DatabaseField
	private String city;
	@DatabaseField
	private String level;
	@DatabaseField
	private String integral;
	@DatabaseField
	private String fullIntegral;

	public Integer getId () {
		return id;
	}

	public void setId ( Integer id ) {
		this.id = id;
	}

	public int getUserid () {
		return userid;
	}

	public void setUserid ( int userid ) {
		this.userid = userid;
	}

	public String getUsername () {
		return username;
	}

	public void setUsername ( String username ) {
		this.username = username;
	}

	public String getUserpass () {
		return userpass;
	}

	public void setUserpass ( String userpass ) {
		this.userpass = userpass;
	}

	public String getAliasname () {
		return aliasname;
	}

	public void setAliasname ( String aliasname ) {
		this.aliasname = aliasname;
	}

	public String getAvatar () {
		return avatar;
	}

	public void setAvatar ( String avatar ) {
		this.avatar = avatar;
	}

	public String getAuthtoken () {
		return authtoken;
	}

	public void setAuthtoken ( String authtoken ) {
		this.authtoken = authtoken;
	}

	public int getLogincount () {
		return logincount;
	}

	public void setLogincount ( int logincount ) {
		this.logincount = logincount;
	}

	public String getLogindate () {
		return logindate;
	}

	public void setLogindate ( String logindate ) {
		this.logindate = logindate;
	}

	public int getIsdata () {
		return isdata;
	}

	public void setIsdata ( int isdata ) {
		this.isdata = isdata;
	}

	public String getObjectid () {
		return objectid;
	}

	public void setObjectid ( String objectid ) {
		this.objectid = objectid;
	}

	public String getSim () {
		return sim;
	}

	public void setSim ( String sim ) {
		this.sim = sim;
	}

	public int getLogintype () {
		return logintype;
	}

	public void setLogintype ( int logintype ) {
		this.logintype = logintype;
	}

	public String getLoginpassword () {
		return loginpassword;
	}

	public void setLoginpassword ( String loginpassword ) {
		this.loginpassword = loginpassword;
	}

	public String getIdcard () {
		return idcard;
	}

	public void setIdcard ( String idcard ) {
		this.idcard = idcard;
	}

	public int getDriveryear () {
		return driveryear;
	}

	public void setDriveryear ( int driveryear ) {
		this.driveryear = driveryear;
	}

	public int getSex () {
		return sex;
	}

	public void setSex ( int sex ) {
		this.sex = sex;
	}

	public String getCity () {
		return city;
	}

	public void setCity ( String city ) {
		this.city = city;
	}

	public String getLevel () {
		return level;
	}

	public void setLevel ( String level ) {
		this.level = level;
	}

	public String getIntegral () {
		return integral;
	}

	public void setIntegral ( String integral ) {
		this.integral = integral;
	}

	public String getFullIntegral () {
		return fullIntegral;
	}

	public void setFullIntegral ( String fullIntegral ) {
		this.fullIntegral = fullIntegral;
	}

	// Parses objectid as a JSON array and returns its first element as a string, e.g. ["a1","b2"]
	// gives "a1". Any failure, such as a null value, text that is not an array, or an empty array
	// [], is printed and gives "" instead of an exception.
	public String getObjectidStr () {
		String objectStr = "";
		try {
			objectStr = new JSONArray ( objectid ).getString ( 0 );
		} catch ( Exception e ) {
			e.printStackTrace ();
		}
		return objectStr;
	}


	@Override
	public int describeContents () {
		return 0;
	}

	@Override
	public void writeToParcel ( Parcel dest, int flags ) {
		// writeValue is used because id is a nullable Integer: writeInt would need to unbox it and
		// throw NullPointerException for a row that has not been inserted yet.
		dest.writeValue ( this.id );
		dest.writeInt ( this.userid );
		dest.writeString ( this.username );
		dest.writeString ( this.userpass );
		dest.writeString ( this.aliasname );
		dest.writeString ( this.avatar );
		dest.writeString ( this.authtoken );
		dest.writeInt ( this.logincount );
		dest.writeString ( this.logindate );
		dest.writeInt ( this.isdata );
		dest.writeString ( this.objectid );
		dest.writeString ( this.sim );
		dest.writeInt ( this.logintype );
		dest.writeString ( this.loginpassword );
		dest.writeString ( this.idcard );
		dest.writeInt ( this.driveryear );
		dest.writeInt ( this.sex );
		dest.writeString ( this.city );
		dest.writeString ( this.level );
		dest.writeString ( this.integral );
		dest.writeString ( this.fullIntegral );
	}

	// ORMLite needs a no-argument constructor to build objects from query results.
	public UserInfo () {
	}

	// Reads the twenty-one values in exactly the order writeToParcel wrote them; a change to one
	// side needs the same change to the other.
	protected UserInfo ( Parcel in ) {
		// readValue returns Object and may return null, matching the writeValue call above, so the
		// cast to Integer keeps a missing id as null.
		this.id = ( Integer ) in.readValue ( Integer.class.getClassLoader () );
		this.userid = in.readInt ();
		this.username = in.readString ();
		this.userpass = in.readString ();
		this.aliasname = in.readString ();
		this.avatar = in.readString ();
		this.authtoken = in.readString ();
		this.logincount = in.readInt ();
		this.logindate = in.readString ();
		this.isdata = in.readInt ();
		this.objectid = in.readString ();
		this.sim = in.readString ();
		this.logintype = in.readInt ();
		this.loginpassword = in.readString ();
		this.idcard = in.readString ();
		this.driveryear = in.readInt ();
		this.sex = in.readInt ();
		this.city = in.readString ();
		this.level = in.readString ();
		this.integral = in.readString ();
		this.fullIntegral = in.readString ();
	}

	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo> () {
		@Override
		public UserInfo createFromParcel ( Parcel source ) {
			return new UserInfo ( source );
		}

		@Override
		public UserInfo[] newArray ( int size ) {
			return new UserInfo[size];
		}
	};

	// Concatenates every field, null ones shown as the text null, and quotes the string fields.
	@Override
	public String toString () {
		return "UserInfo{" +
			"id=" + id +
			", userid=" + userid +
			", username='" + username + '\'' +
			", userpass='" + userpass + '\'' +
			", aliasname='" + aliasname + '\'' +
			", avatar='" + avatar + '\'' +
			", authtoken='" + authtoken + '\'' +
			", logincount=" + logincount +
			", logindate='" + logindate + '\'' +
			", isdata=" + isdata +
			", objectid='" + objectid + '\'' +
			", sim='" + sim + '\'' +
			", logintype=" + logintype +
			", loginpassword='" + loginpassword + '\'' +
			", idcard='" + idcard + '\'' +
			", driveryear=" + driveryear +
			", sex=" + sex +
			", city='" + city + '\'' +
			", level='" + level + '\'' +
			", integral='" + integral + '\'' +
			", fullIntegral='" + fullIntegral + '\'' +
			'}';
	}
}
