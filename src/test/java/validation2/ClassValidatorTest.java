/*
 * Checks ClassValidator against a NotEmpty constraint that is bound to NotEmptyValidator through
 * @Constraint. It covers failure messages built from dotted type paths, superclass fields checked
 * first, null nested objects skipped, a constraint on a field of the wrong type refused when the
 * validator is built, and a type that nests itself. `failure` turns each validation into either
 * null or the exception's message, so cases compare as strings.
 */
package validation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.Test;

import annotations.ValidNested;
import constraints.Constraint;
import exceptions.ValidationException;
import validators.ConstraintValidator;

public class ClassValidatorTest {

   /**
    * RUNTIME retention lets the annotation be found by reflection while the tests run; it applies
    * to fields only.
    */
   @Constraint(validatedBy = NotEmptyValidator.class)
   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.FIELD)
   public @interface NotEmpty {
   }

   /**
    * Rejects null and the empty string. The name given to initialize becomes the start of the
    * message.
    */
   public static class NotEmptyValidator implements ConstraintValidator<String> {
      private String name;

      @Override
      public void initialize(String name, Annotation annotation) {
         this.name = name;
      }

      @Override
      public boolean isValid(String value) {
         return null != value && !value.isEmpty();
      }

      @Override
      public String getMessage() {
         // The tests expect messages such as "Order.id is empty".
         return name + " is empty";
      }
   }

   static class Address {
      @NotEmpty String street;
   }

   static class Base {
      @NotEmpty String id;
   }

   static class Order extends Base {
      @ValidNested Address address;
      /**
       * Not annotated, so nothing checks it.
       */
      String note;
   }

   /**
    * A null street leaves the address itself null, which exercises the nested-null case.
    */
   private static Order order(String id, String street) {
      Order order = new Order();
      order.id = id;
      if (null != street) {
         order.address = new Address();
         order.address.street = street;
      }
      return order;
   }

   /**
    * Returns null when validation passes, or else the message of the first failure.
    */
   private static String failure(Order order) throws ValidationException {
      try {
         new ClassValidator<>(Order.class).validate(order);
         return null;
      } catch (ValidationException e) {
         return e.getMessage();
      }
   }

   @Test
   public void validatesAnnotatedFieldsThroughNestingAndInheritance() throws Exception {
      assertEquals(null, failure(order("1", "Main St")));
      // A nested object's path is built from its type name, not the field name.
      assertEquals("Order.Address.street is empty", failure(order("1", "")));
      // Superclass fields are checked before the subclass's.
      assertEquals("Order.id is empty", failure(order("", "")));
      // A null nested object is not looked into.
      assertEquals(null, failure(order("1", null)));
   }

   static class Counted {
      /**
       * The constraint's validator takes String, and this field is an Integer.
       */
      @NotEmpty Integer count;
   }

   @Test
   public void constraintWithoutValidatorForTheFieldTypeIsRefused() {
      try {
         // The mismatch must be caught when the validator is built, before any object is
         // validated.
         new ClassValidator<>(Counted.class);
         fail();
      } catch (ValidationException expected) {
      }
   }

   static class Node {
      @NotEmpty String name;
      /**
       * The chain ends where next is null, which is not looked into.
       */
      @ValidNested Node next;
   }

   @Test
   public void typeThatNestsItselfIsCheckedDownItsChain() throws Exception {
      Node node = new Node();
      node.name = "a";
      node.next = new Node();
      node.next.name = "";
      try {
         new ClassValidator<>(Node.class).validate(node);
         fail();
      } catch (ValidationException e) {
         // The type name repeats once per nesting level in the path.
         assertEquals("Node.Node.name is empty", e.getMessage());
      }
   }
}
