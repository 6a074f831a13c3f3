/*
 * Carries one shared video post, with its author, counters, location and comment list, between
 * Android components as a Parcelable, and defines the nested types used to build new comments. A
 * reply starts from a tapped Comment: CommentTempInfo records that comment's id and author, and
 * its text must be set before Comment's two-argument constructor combines it with the signed-in
 * user from GlobalUserInfo. SquareDetailCommentTempInfo then pairs the resulting Comment with a
 * video id. Every Parcel constructor here reads values in exactly the order its writeToParcel
 * wrote them.
 */
package com.prilalio.cartools.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.util.TimeUtils;

import java.util.ArrayList;

/**
 * Plain holder filled through setters or rebuilt from a Parcel; no field is checked or defaulted,
 * so unset strings stay null and unset counts stay 0.
 */
public class SquareInfo implements Parcelable {
	/**
	 * Copied into CommentTempInfo by its two-argument constructor, so replies carry the id of the
	 * post they belong to.
	 */
	private int vedioid;
	private int userid;
	private String username;
	private String vediourl;
	private String vediodesc;
	private String shoottime;
	private int commentcount;
	private int lovedcount;
	private int viewcount;
	private int reportcount;
	private String createtime;
	private String updatetime;
	private String thumurl;
	private String useravatar;

	/**
	 * May be null; writeParcelable and readParcelable carry a null through unchanged.
	 */
	private PositionInfo pos;
	/**
	 * Rebuilt from the Parcel as a new ArrayList of Comment objects, not the same list instance.
	 */
	private ArrayList<Comment> commentlist;

	public SquareInfo () {
	}

	public int getVedioid () {
		return vedioid;
	}

	public void setVedioid ( int vedioid ) {
		this.vedioid = vedioid;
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

	public String getVediourl () {
		return vediourl;
	}

	public void setVediourl ( String vediourl ) {
		this.vediourl = vediourl;
	}

	public String getVediodesc () {
		return vediodesc;
	}

	public void setVediodesc ( String vediodesc ) {
		this.vediodesc = vediodesc;
	}

	public String getShoottime () {
		return shoottime;
	}

	public void setShoottime ( String shoottime ) {
		this.shoottime = shoottime;
	}

	public int getCommentcount () {
		return commentcount;
	}

	public void setCommentcount ( int commentcount ) {
		this.commentcount = commentcount;
	}

	public int getLovedcount () {
		return lovedcount;
	}

	public void setLovedcount ( int lovedcount ) {
		this.lovedcount = lovedcount;
	}

	public int getViewcount () {
		return viewcount;
	}

	public void setViewcount ( int viewcount ) {
		this.viewcount = viewcount;
	}

	public PositionInfo getPos () {
		return pos;
	}

	public void setPos ( PositionInfo pos ) {
		this.pos = pos;
	}

	public ArrayList<Comment> getCommentlist () {
		return commentlist;
	}

	public void setCommentlist ( ArrayList<Comment> commentlist ) {
		this.commentlist = commentlist;
	}

	public String getCreatetime () {
		return createtime;
	}

	public void setCreatetime ( String createtime ) {
		this.createtime = createtime;
	}

	public String getUpdatetime () {
		return updatetime;
	}

	public void setUpdatetime ( String updatetime ) {
		this.updatetime = updatetime;
	}

	public int getReportcount () {
		return reportcount;
	}

	public void setReportcount ( int reportcount ) {
		this.reportcount = reportcount;
	}

	public String getThumurl () {
		return thumurl;
	}

	public void setThumurl ( String thumurl ) {
		this.thumurl = thumurl;
	}

	public String getUseravatar () {
		return useravatar;
	}

	public void setUseravatar ( String useravatar ) {
		this.useravatar = useravatar;
	}

	/**
	 * Returns 0 because none of the parcelled fields holds a file descriptor.
	 */
	@Override
	public int describeContents () {
		return 0;
	}

	@Override
	public void writeToParcel ( Parcel dest, int flags ) {
		// Parcel data has no field names, so this write order is the format: ints and strings must
		// match the constructor's reads one for one, or later values land in the wrong fields.
		dest.writeInt ( this.vedioid );
		dest.writeInt ( this.userid );
		dest.writeString ( this.username );
		dest.writeString ( this.vediourl );
		dest.writeString ( this.vediodesc );
		dest.writeString ( this.shoottime );
		dest.writeInt ( this.commentcount );
		dest.writeInt ( this.lovedcount );
		dest.writeInt ( this.viewcount );
		dest.writeInt ( this.reportcount );
		dest.writeString ( this.createtime );
		dest.writeString ( this.updatetime );
		dest.writeString ( this.thumurl );
		dest.writeString ( this.useravatar );
		// The flags are passed through so the nested PositionInfo is written under the same
		// Parcelable rules as this object.
		dest.writeParcelable ( this.pos, flags );
		// A null list is written as a length of -1, and createTypedArrayList turns that back into
		// null rather than an empty list.
		dest.writeTypedList ( this.commentlist );
	}

	/**
	 * Used only through CREATOR; reads the same fourteen scalar values, then pos, then the comment
	 * list, in the order writeToParcel wrote them.
	 */
	protected SquareInfo ( Parcel in ) {
		this.vedioid = in.readInt ();
		this.userid = in.readInt ();
		this.username = in.readString ();
		this.vediourl = in.readString ();
		this.vediodesc = in.readString ();
		this.shoottime = in.readString ();
		this.commentcount = in.readInt ();
		this.lovedcount = in.readInt ();
		this.viewcount = in.readInt ();
		this.reportcount = in.readInt ();
		this.createtime = in.readString ();
		this.updatetime = in.readString ();
		this.thumurl = in.readString ();
		this.useravatar = in.readString ();
		// PositionInfo's class loader lets readParcelable find that class's CREATOR when the
		// Parcel is read in another component.
		this.pos = in.readParcelable ( PositionInfo.class.getClassLoader () );
		// Comment.CREATOR builds each element, which matches the writeTypedList call that wrote
		// them.
		this.commentlist = in.createTypedArrayList ( Comment.CREATOR );
	}

	/**
	 * Android looks up this static field by the exact name CREATOR to rebuild SquareInfo objects
	 * and arrays.
	 */
	public static final Parcelable.Creator<SquareInfo> CREATOR = new Parcelable.Creator<SquareInfo> () {
		@Override
		public SquareInfo createFromParcel ( Parcel source ) {
			return new SquareInfo ( source );
		}

		@Override
		public SquareInfo[] newArray ( int size ) {
			return new SquareInfo[size];
		}
	};

	/**
	 * One comment on a post; when it replies to another comment, the reply fields hold that
	 * comment's id, user id and name.
	 */
	public static class Comment implements Parcelable {
		private int userid;
		private String username;
		private String commentcontent;
		private String commenttime;
		/**
		 * Distinct from replycommentid: this identifies the comment itself, and CommentTempInfo
		 * copies it as replycommentid when someone answers this comment.
		 */
		private int commentid;
		private int replycommentid;
		private int replyuserid;
		private String replyusername;
		private String useravatar;

		public Comment () {

		}

		/**
		 * Builds a comment authored by the signed-in user. The target comment and text come from
		 * CommentTempInfo, so setComment must have been called on it first or commentcontent is
		 * null. For a top-level comment made with CommentTempInfo(int), the reply ids stay 0 and
		 * the reply name stays null.
		 */
		public Comment ( int commentid, CommentTempInfo mCommentTempInfo ) {
			setCommentid ( commentid );
			// GlobalUserInfo.getUserInfo() is called three times and must not return null, or this
			// constructor throws NullPointerException.
			setUsername ( GlobalUserInfo.getUserInfo ().getAliasname () );
			setUserid ( GlobalUserInfo.getUserInfo ().getUserid () );
			setUseravatar ( GlobalUserInfo.getUserInfo ().getAvatar () );
			setCommentcontent ( mCommentTempInfo.getComment () );
			setReplycommentid ( mCommentTempInfo.getReplycommentid () );
			setReplyuserid ( mCommentTempInfo.getReplyuserid () );
			setReplyusername ( mCommentTempInfo.getReplyusername () );
			// The time comes from this device's clock at construction, formatted with the pattern
			// passed here, not a time the server assigned.
			setCommenttime ( TimeUtils.longToStr ( System.currentTimeMillis () ,"yyyy-MM-dd HH:mm:ss") );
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

		public String getCommentcontent () {
			return commentcontent;
		}

		public void setCommentcontent ( String commentcontent ) {
			this.commentcontent = commentcontent;
		}

		public String getCommenttime () {
			return commenttime;
		}

		public void setCommenttime ( String commenttime ) {
			this.commenttime = commenttime;
		}

		public int getReplycommentid () {
			return replycommentid;
		}

		public void setReplycommentid ( int replycommentid ) {
			this.replycommentid = replycommentid;
		}

		public int getReplyuserid () {
			return replyuserid;
		}

		public void setReplyuserid ( int replyuserid ) {
			this.replyuserid = replyuserid;
		}

		public String getUseravatar () {
			return useravatar;
		}

		public void setUseravatar ( String useravatar ) {
			this.useravatar = useravatar;
		}

		public String getReplyusername () {
			return replyusername;
		}

		public void setReplyusername ( String replyusername ) {
			this.replyusername = replyusername;
		}

		public int getCommentid () {
			return commentid;
		}

		public void setCommentid ( int commentid ) {
			this.commentid = commentid;
		}

		@Override
		public int describeContents () {
			return 0;
		}

		/**
		 * Nine fields in a fixed order that the Parcel constructor below mirrors exactly.
		 */
		@Override
		public void writeToParcel ( Parcel dest, int flags ) {
			dest.writeInt ( this.userid );
			dest.writeString ( this.username );
			dest.writeString ( this.commentcontent );
			dest.writeString ( this.commenttime );
			dest.writeInt ( this.commentid );
			dest.writeInt ( this.replycommentid );
			dest.writeInt ( this.replyuserid );
			dest.writeString ( this.replyusername );
			dest.writeString ( this.useravatar );
		}

		/**
		 * Reads the nine values back in writeToParcel's order; a change to one side needs the same
		 * change to the other.
		 */
		protected Comment ( Parcel in ) {
			this.userid = in.readInt ();
			this.username = in.readString ();
			this.commentcontent = in.readString ();
			this.commenttime = in.readString ();
			this.commentid = in.readInt ();
			this.replycommentid = in.readInt ();
			this.replyuserid = in.readInt ();
			this.replyusername = in.readString ();
			this.useravatar = in.readString ();
		}

		public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment> () {
			@Override
			public Comment createFromParcel ( Parcel source ) {
				return new Comment ( source );
			}

			@Override
			public Comment[] newArray ( int size ) {
				return new Comment[size];
			}
		};
	}
	/**
	 * Plain int codes 0 to 3 rather than an enum, so nothing in this type rejects a value outside
	 * that range.
	 */
	public static final int ORDER_TIME = 0;
	public static final int ORDER_COMMENT = 1;
	public static final int ORDER_ZAN = 2;
	public static final int ORDER_LOOK = 3;

	/**
	 * Bundles a new Comment with the id of the video it belongs to, so both can travel in one
	 * Parcelable.
	 */
	public static class SquareDetailCommentTempInfo implements Parcelable {
		private int vodeoid;
		private Comment comment;

		public SquareDetailCommentTempInfo ( int vodeoid, Comment comment ) {
			this.vodeoid = vodeoid;
			this.comment = comment;
		}

		public int getVodeoid () {
			return vodeoid;
		}

		public void setVodeoid ( int vodeoid ) {
			this.vodeoid = vodeoid;
		}

		public Comment getComment () {
			return comment;
		}

		public void setComment ( Comment comment ) {
			this.comment = comment;
		}

		@Override
		public int describeContents () {
			return 0;
		}

		@Override
		public void writeToParcel ( Parcel dest, int flags ) {
			dest.writeInt ( this.vodeoid );
			// writeParcelable also writes the Comment's class name, which readParcelable uses to
			// find Comment.CREATOR; a null comment is written and read back as null.
			dest.writeParcelable ( this.comment, flags );
		}

		public SquareDetailCommentTempInfo () {
		}

		protected SquareDetailCommentTempInfo ( Parcel in ) {
			this.vodeoid = in.readInt ();
			this.comment = in.readParcelable ( Comment.class.getClassLoader () );
		}

		public static final Parcelable.Creator<SquareDetailCommentTempInfo> CREATOR = new Parcelable.Creator<SquareDetailCommentTempInfo> () {
			@Override
			public SquareDetailCommentTempInfo createFromParcel ( Parcel source ) {
				return new SquareDetailCommentTempInfo ( source );
			}

			@Override
			public SquareDetailCommentTempInfo[] newArray ( int size ) {
				return new SquareDetailCommentTempInfo[size];
			}
		};
	}

	/**
	 * Holds the state of a comment being composed: the video id, the comment being replied to, and
	 * the text, which Comment(int, CommentTempInfo) reads.
	 */
	public static class CommentTempInfo implements Parcelable {
		private int vedioid;
		private int replycommentid;
		private int replyuserid;
		private String replyusername;
		private int position;
		private String comment;

		/**
		 * For a new top-level comment on a video; replycommentid and replyuserid stay 0 and
		 * replyusername stays null.
		 */
		public CommentTempInfo ( int vedioid ) {
			this.vedioid = vedioid;
		}

		/**
		 * For a reply: copies the post's id and the target comment's id, author id and author
		 * name, so a later Comment built from this temp info points back at that comment.
		 */
		public CommentTempInfo ( SquareInfo squareInfo, Comment comment ) {
			this.vedioid = squareInfo.getVedioid ();
			this.replycommentid = comment.getCommentid ();
			this.replyuserid = comment.getUserid ();
			this.replyusername = comment.getUsername ();
		}

		public int getVedioid () {
			return vedioid;
		}

		public void setVedioid ( int vedioid ) {
			this.vedioid = vedioid;
		}

		public int getReplycommentid () {
			return replycommentid;
		}

		public void setReplycommentid ( int replycommentid ) {
			this.replycommentid = replycommentid;
		}

		public int getReplyuserid () {
			return replyuserid;
		}

		public void setReplyuserid ( int replyuserid ) {
			this.replyuserid = replyuserid;
		}

		public String getReplyusername () {
			return replyusername;
		}

		public void setReplyusername ( String replyusername ) {
			this.replyusername = replyusername;
		}

		public int getPosition () {
			return position;
		}

		public void setPosition ( int position ) {
			this.position = position;
		}

		public String getComment () {
			return comment;
		}

		public void setComment ( String comment ) {
			this.comment = comment;
		}

		@Override
		public int describeContents () {
			return 0;
		}

		@Override
		public void writeToParcel ( Parcel dest, int flags ) {
			dest.writeInt ( this.vedioid );
			dest.writeInt ( this.replycommentid );
			dest.writeInt ( this.replyuserid );
			dest.writeString ( this.replyusername );
			dest.writeInt ( this.position );
		}

		protected CommentTempInfo ( Parcel in ) {
			this.vedioid = in.readInt ();
			this.replycommentid = in.readInt ();
			this.replyuserid = in.readInt ();
			this.replyusername = in.readString ();
			this.position = in.readInt ();
		}

		public static final Parcelable.Creator<CommentTempInfo> CREATOR = new Parcelable.Creator<CommentTempInfo> () {
			@Override
			public CommentTempInfo createFromParcel ( Parcel source ) {
				return new CommentTempInfo ( source );
			}

			@Override
			public CommentTempInfo[] newArray ( int size ) {
				return new CommentTempInfo[size];
			}
		};
	}
}
