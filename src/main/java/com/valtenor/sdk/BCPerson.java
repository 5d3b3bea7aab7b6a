package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Represents a person and the teams cached for that person.
 */
public class BCPerson extends BCPersonApi implements Parcelable {

    //======================================================================================
    // Getters & Setters
    //======================================================================================

    /**
     * The person's id
     * @return id
     */
    public String getPersonID() {
        return id;
    }

    /**
     * The person's id
     * @param id person's id
     */
    public void setPersonID(String id) {
        this.id = id;
    }

    /**
     * The person's user name
     * @return user name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * The person's user name
     * @param userName user name
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The person's email
     * @return email
     */
    public String getEmail() {
        return email;
    }

    /**
     * The person's email
     * @param email email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The person's first name
     * @return person's first name
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * The person's first name
     * @param firstName first name
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * The person's last name
     * @return last name
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * The person's last name
     * @param lastName last name
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * The date and time the person was created
     * @return createdAt
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * The date and time the person was created
     * @param createdAt createdAt
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Constructs a BCPerson object
     */
    public BCPerson() {
        super();
    }
    //======================================================================================
    // Variables
    //======================================================================================
    private String id;

    private String userName;
    private String email;
    private String firstName;
    private String lastName;
    private Date createdAt;


    /**
     * The person's full name
     * @return full name
     */
    public String getName() {
        // A missing name part shows up as the text "null", e.g. firstName "Ann" with lastName null
        // gives "Ann null".
        return firstName + " " + lastName;
    }

    /**
     * Identity is the id alone, matching equals; two people with the same id but different names
     * are equal and share a hash bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCPerson other = (BCPerson) obj;
        // Two people with null ids are equal to each other.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    //======================================================================================
    // Parcelable
    //======================================================================================
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order in the Parcel constructor: five strings, three
     * nullable timestamps around the typed invite array, then the team Bundle. Changing one side
     * without the other corrupts every value after the change.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userName);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeValue((createdAt == null) ? null : createdAt.getTime());
        // The cached-at timestamps and invites belong to BCPersonApi but are written here so the
        // cache state survives parceling along with the person.
        dest.writeValue((mCachedTeamsAt == null) ? null : mCachedTeamsAt.getTime());
        dest.writeTypedArray(mCachedTeamInvites, flags);
        dest.writeValue((mCachedTeamInvitesAt == null) ? null : mCachedTeamInvitesAt.getTime());

        // Teams are copied into a Bundle keyed by team id so the map can be rebuilt on the other
        // side; the key set is iterated live, so teams added meanwhile may or may not be included.
        Bundle teams = new Bundle();
        for (String key : mTeamForKey.keySet()) {
            teams.putParcelable(key, mTeamForKey.get(key));
        }
        dest.writeBundle(teams);
    }

    public static final Creator<BCPerson> CREATOR = new Creator<BCPerson>() {
        public BCPerson createPerson(Parcel in) {
            return new BCPerson(in);
        }

        public BCPerson[] createPersonArray(int size) {
            return new BCPerson[size];
        }

        @Override
        public BCPerson createFromParcel(Parcel source) {
            return createPerson(source);
        }

        @Override
        public BCPerson[] newArray(int size) {
            return createPersonArray(size);
        }
    };

    /**
     * Mirrors writeToParcel field by field. Each nullable timestamp becomes a Date only when a
     * Long was written, so null stays null.
     */
    private BCPerson(Parcel in) {
        id = in.readString();
        userName = in.readString();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();

        Long personCreatedLong = (Long) in.readValue(Long.class.getClassLoader());
        if (personCreatedLong != null) {
            createdAt = new Date(personCreatedLong);
        }
        Long teamsLong = (Long) in.readValue(Long.class.getClassLoader());
        if (teamsLong != null) {
            mCachedTeamsAt = new Date(teamsLong);
        }
        mCachedTeamInvites = in.createTypedArray(BCTeamInvite.CREATOR);

        Long invitesLong = (Long) in.readValue(Long.class.getClassLoader());
        if (invitesLong != null) {
            mCachedTeamInvitesAt = new Date(invitesLong);
        }

        // The map is replaced rather than reused so the parceled teams are the only entries, and
        // it stays concurrent like the field's own initialiser.
        mTeamForKey = new ConcurrentHashMap<String, BCTeam>();
        Bundle bundle = in.readBundle(BCTeam.class.getClassLoader());
        for (String key : bundle.keySet()) {
            mTeamForKey.put(key, (BCTeam) bundle.getParcelable(key));
        }
    }
}
