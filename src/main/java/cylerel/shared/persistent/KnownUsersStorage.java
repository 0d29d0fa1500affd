/*
 * Keeps a stored list of user id groups, where each group collects ids treated as one user.
 * addUser looks for a stored group that shares any id with the incoming group. It merges into that
 * group, or appends the incoming group when none matches. Groups hold distinct, non-empty ids in
 * insertion order, and toList hands out a copy of a group's ids.
 */
package cylerel.shared.persistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import util.StringUtils;
import z7.ArrayListAdapter;

public class KnownUsersStorage extends ArrayListAdapter {
   public KnownUsersStorage() {
      super("");
   }

   @Override
   public List toList(Object item) {
      return this.toUserList((KnownUsersStorage.UserIdSet)item);
   }

   @Override
   public String getStorageName(String name) {
      return "KnownUsersStorage";
   }

   public void addUser(KnownUsersStorage.UserIdSet userSet) {
      // Only the first matching group absorbs the new ids, so two stored groups that each overlap
      // the new set stay separate.
      KnownUsersStorage.UserIdSet match = this.findMatch(userSet);
      if (match == null) {
         this.getItems().add(userSet);
      } else {
         KnownUsersStorage.UserIdSet.mergeSets(match, userSet);
      }

   }

   @Override
   public KnownUsersStorage.UserIdSet createUserSet(List ids) {
      return new KnownUsersStorage.UserIdSet(ids);
   }

   public List toUserList(KnownUsersStorage.UserIdSet userSet) {
      // Copies the live id list, so callers can change the result without altering the stored
      // group.
      return new ArrayList(userSet.getUsers());
   }

   // Returns the first stored set that shares any id with the given set.
   public KnownUsersStorage.UserIdSet findMatch(KnownUsersStorage.UserIdSet userSet) {
      List items = this.getItems();
      Collection ids = userSet.getUsers();
      Iterator idIterator = ids.iterator();

      // The incoming ids drive the outer loop, so the earliest of them found in any group decides
      // the result. No ids or no groups give null.
      while(idIterator.hasNext()) {
         String id = (String)idIterator.next();
         Iterator itemIterator = items.iterator();

         while(itemIterator.hasNext()) {
            KnownUsersStorage.UserIdSet item = (KnownUsersStorage.UserIdSet)itemIterator.next();
            if (item.containsId(id)) {
               return item;
            }
         }
      }

      return null;
   }

   public static class UserIdSet {
      public final List users;

      /**
       * Stores the id as given, without the emptiness check that addIfValid applies.
       */
      public UserIdSet(String id) {
         this.users = new ArrayList();
         this.users.add(id);
      }

      public UserIdSet(List ids) {
         this.users = new ArrayList();

         String id;
         // Each id is read in the body and added in the update step, so [a, "", a, b] ends as [a,
         // b].
         for(Iterator iterator = ids.iterator(); iterator.hasNext(); this.addIfValid(id)) {
            id = (String)iterator.next();
         }

      }

      /**
       * Target gains the source ids it lacks, in source order: [a,b] merged with [b,c] gives
       * [a,b,c]. The source is left unchanged.
       */
      public static void mergeSets(KnownUsersStorage.UserIdSet target, KnownUsersStorage.UserIdSet source) {
         target.addAll(source);
      }

      public void addIfValid(String id) {
         if (StringUtils.isNotEmpty(id) && !this.users.contains(id)) {
            this.users.add(id);
         }

      }

      public final void addAll(KnownUsersStorage.UserIdSet other) {
         Iterator iterator = other.getUsers().iterator();

         while(iterator.hasNext()) {
            String id = (String)iterator.next();
            this.addIfValid(id);
         }

      }

      public boolean containsId(String id) {
         // Null or empty ids never match, even if the single-id constructor stored one.
         return StringUtils.isNotEmpty(id) && this.users.contains(id);
      }

      public Collection getUsers() {
         return this.users;
      }

      @Override
      public String toString() {
         return this.users.toString();
      }
   }
}
