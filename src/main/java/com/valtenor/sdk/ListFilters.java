/*
 * Filters and sorts SDK lists of beacons, sites, regions, notifications and teams. Each filter
 * wraps a BCPredicate and hands it to filter, which copies the matching elements into a new
 * ArrayList and leaves the input as it was. The sort methods instead reorder the caller's list in
 * place with Collections.sort and return that same list.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class ListFilters {

    private static Object lock = new Object();

    /**
     * Keeps elements in input order, and an empty list gives an empty result. A null list throws
     * NullPointerException.
     */
    public static <T> List<T> filter(List<? extends T> list, BCPredicate<T> predicate) {
        List<T> results = new ArrayList<T>();
        for (T element : list) {
            if (predicate.apply(element))
                results.add(element);
        }
        return results;
    }

    public static List<BCBeacon> filterByProximity(List<BCBeacon> beacons, final BCBeacon.BCProximity proximity) {
        return filter(beacons, new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                // Matching uses equals, so every beacon must report a non-null proximity or the
                // call throws NullPointerException.
                return beacon.getProximity().equals(proximity);
            }
        });
    }

    public static List<BCSiteActivityMonitor> filterBySiteState(List<BCSiteActivityMonitor> siteActivityMonitors, final BCSite.BCSiteState state) {
        return filter(siteActivityMonitors, new BCPredicate<BCSiteActivityMonitor>() {
            @Override
            public boolean apply(BCSiteActivityMonitor siteActivityMonitor) {
                return siteActivityMonitor.getSiteState() == state;
            }
        });
    }

    public static List<BCBeaconInternal> filterBySiteId(List<BCBeaconInternal> beacons, final String siteId) {
        return filter(beacons, new BCPredicate<BCBeaconInternal>() {
            @Override
            public boolean apply(BCBeaconInternal beacon) {
                // A beacon with no site ID is dropped rather than compared, so a null siteId
                // argument matches nothing.
                return (beacon.getSiteID() == null) ? false : beacon.getSiteID().equals(siteId);
            }
        });
    }

    public static List<BCSiteInternal> filterByDistance(List<BCSiteInternal> sites, final Location location, final double distance) {
        return filter(sites, new BCPredicate<BCSiteInternal>() {
            @Override
            public boolean apply(BCSiteInternal site) {
                // Keeps sites whose location is no more than distance metres away, since
                // distanceTo returns metres. Sites with no location are dropped.
                return site.getLocation() != null && site.getLocation().distanceTo(location) <= distance;
            }
        });
    }

    public static List<BCBeaconRegion> filterByRegionIdentifier(List<BCBeaconRegion> beaconRegions, final String identifier) {
        return filter(beaconRegions, new BCPredicate<BCBeaconRegion>() {
            @Override
            public boolean apply(BCBeaconRegion beaconRegion) {
                // Exact, case-sensitive match. A region with a null identifier throws
                // NullPointerException.
                return beaconRegion.getIdentifier().equals(identifier);
            }
        });
    }

    public static List<BCBeaconRegion> filterByAppManaged(List<BCBeaconRegion> beaconRegions, final boolean appManaged) {
        return filter(beaconRegions, new BCPredicate<BCBeaconRegion>() {
            @Override
            public boolean apply(BCBeaconRegion beaconRegion) {
                // isAppManaged can return null, and such regions match neither true nor false.
                return beaconRegion.isAppManaged() != null && beaconRegion.isAppManaged() == appManaged;
            }
        });
    }

    public static List<BCLocalNotification> filterNotificationsForSite(List<BCLocalNotification> notifications, final BCSite site, final Date now) {
        return filter(notifications, new BCPredicate<BCLocalNotification>() {
            @Override
            public boolean apply(BCLocalNotification notification) {
                // A notification passes only when both conditions hold. First, its fire-in site is
                // unset, or it matches the given site by site ID or by name, each only when that
                // value is non-blank. Second, its fire-after time is unset or not later than now,
                // so a time equal to now passes. Example: fire-in ID a with name Lobby matches a
                // site with ID b and name Lobby, through the name.
                return ((notification.getFireInSite() == null ||
                        ((!TextUtils2.isBlank(notification.getFireInSite().getSiteID()) &&
                                notification.getFireInSite().getSiteID().equals(site.getSiteID())) ||
                                (!TextUtils2.isBlank(notification.getFireInSite().getName()) &&
                                        notification.getFireInSite().getName().equals(site.getName())))) &&
                        (notification.getFireAfter() == null || notification.getFireAfter().getTime() <= now.getTime()));
            }
        });
    }

    public static List<BCTeam> filterByTeamOwner(List<BCTeam> teams, final String owner) {
        return filter(teams, new BCPredicate<BCTeam>() {
            @Override
            public boolean apply(BCTeam team) {
                // Teams with no owner are dropped. An owner whose user name is null throws
                // NullPointerException.
                return (team.getOwner() == null) ? false : team.getOwner().getUserName().equals(owner);
            }
        });
    }

    /**
     * Only BCBeaconInternal and BCSiteInternal elements can pass. An element of any other type is
     * dropped whatever synced is.
     */
    public static <T> List<T> filterBySynced(List<T> list, final boolean synced) {
        return filter(list, new BCPredicate<T>() {
            @Override
            public boolean apply(T element) {
                boolean result = false;

                if (element instanceof BCBeaconInternal) {
                    result = (((BCBeaconInternal)element).isSynced() == synced);
                } else if (element instanceof BCSiteInternal) {
                    // For sites, synced-or-restored counts as synced.
                    result = (((BCSiteInternal)element).isSyncedOrRestored() == synced);
                }
                return result;
            }
        });
    }

    /**
     * As in filterBySynced, elements of other types are dropped. An element with a null team ID
     * never matches, even when teamId is null.
     */
    public static <T> List<T> filterByTeamId(List<? extends T> list, final String teamId) {
        return filter(list, new BCPredicate<T>() {
            @Override
            public boolean apply(T element) {
                boolean result = false;
                if (element instanceof BCBeaconInternal) {
                    result = (((BCBeaconInternal)element).getTeamID() == null) ? false : ((BCBeaconInternal) element).getTeamID().equals(teamId);
                } else if (element instanceof BCSiteInternal) {
                    result = (((BCSiteInternal)element).getTeamID() == null) ? false : ((BCSiteInternal) element).getTeamID().equals(teamId);
                }
                return result;
            }
        });
    }

    /**
     * Sorts the caller's list in place and returns it cast to List<BCBeacon>. A negative accuracy
     * counts as unknown: unknown beacons go last when ascending and first when descending, and
     * they rank equal to each other. Example: accuracies 2.5, -1 and 0.8 sort ascending to 0.8,
     * 2.5, -1, and descending to -1, 2.5, 0.8.
     */
    public static List<BCBeacon> sortBeaconsByAccuracy(List<? extends BCBeacon> beacons, final boolean ascending) {
        Collections.sort(beacons, new Comparator<BCBeacon>() {
            private int compareAccuracy(BCBeacon b1, BCBeacon b2) {
                if (b1.getAccuracy() < 0 || b2.getAccuracy() < 0) {
                    if (b1.getAccuracy() < 0 && b2.getAccuracy() < 0) {
                        return 0;
                    } else if (b1.getAccuracy() < 0) {
                        return ascending ? 1 : -1;
                    } else if (b2.getAccuracy() < 0) {
                        return ascending ? -1 : 1;
                    }
                }
                // Known accuracies follow the ascending flag.
                return ascending ? b1.getAccuracy().compareTo(b2.getAccuracy()) : b2.getAccuracy().compareTo(b1.getAccuracy());
            }

            @Override
            public int compare(BCBeacon b1, BCBeacon b2) {
                return compareAccuracy(b1, b2);
            }
        });
        return (List<BCBeacon>) beacons;
    }

    public static List<BCTeam> sortTeamsByName(List<BCTeam> teams, final boolean ascending) {
        Collections.sort(teams, new Comparator<BCTeam>() {
            public int compareTeams(BCTeam r1, BCTeam r2) {
                // A new collator is built for each comparison and follows the default locale.
                // TERTIARY strength still separates names that differ only in case or accents.
                // Descending order negates the result.
                Collator collator = Collator.getInstance(Locale.getDefault());
                collator.setStrength(Collator.TERTIARY);
                return ascending ? collator.compare(r1.getName(), r2.getName()) : -(collator.compare(r1.getName(), r2.getName()));
            }

            @Override
            public int compare(BCTeam r1, BCTeam r2) {
                return compareTeams(r1, r2);
            }
        });
        return teams;
    }

    public static List<? extends BCSite> sortSitesByDistance(List<? extends BCSite> sites, final Location location, final boolean ascending) {
        Collections.sort(sites, new Comparator<BCSite>() {
            public int compareSites(BCSite s1, BCSite s2) {
                // Sites without a location go to the end when ascending. Two such sites rank
                // equal against each other.
                if (s1.getLocation() == null) {
                    return s2.getLocation() == null ? 0 : (ascending ? 1 : -1);
                } else if (s2.getLocation() == null) {
                    return ascending ? -1 : 1;
                } else if (location == null) {
                    // With no reference location, every pair of located sites ranks equal.
                    // Collections.sort is stable, so those sites keep their input order.
                    return 0;
                }

                // Distances are in metres. Example, ascending: if s1 is 120 m away and s2 is 40 m
                // away, the result is 1 and s2 comes first.
                double d1 = s1.getLocation().distanceTo(location);
                double d2 = s2.getLocation().distanceTo(location);

                if (d1 < d2) {
                    return ascending ? -1 : 1;
                } else if (d1 > d2) {
                    return ascending ? 1 : -1;
                }
                return 0;
            }

            @Override
            public int compare(BCSite s1, BCSite s2) {
                return compareSites(s1, s2);
            }
        });
        return sites;
    }

    /**
     * Keeps beacons whose network access lists a role with this id and whose sync status is synced
     * or restored. Beacons with no network access or no role list are dropped. The loop stops
     * scanning roles at the first match.
     */
    public static List<BCBeaconInternal> filterByRole(List<BCBeaconInternal> beacons, final int role) {
        List<BCBeaconInternal> results = new ArrayList<BCBeaconInternal>();
        for (BCBeaconInternal beacon : beacons) {
            BCNetworkAccess bcNetworkAccess = beacon.getNetworkAccess();
            if (bcNetworkAccess != null && bcNetworkAccess.getPermittedRoles() != null) {
                boolean allowed = false;
                for (BCNetworkAccessRole bcNetworkAccessRole : bcNetworkAccess.getPermittedRoles()) {
                    if (bcNetworkAccessRole.getId() == role) {
                        allowed = true;
                        break;
                    }
                }
                if (allowed && (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED ||
                        beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED))
                    results.add(beacon);
            }
        }
        return results;
    }
}
