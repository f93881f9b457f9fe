/*
 * Merges content assist from two built-in processors and an optional array of supplied processors
 * into one IContentAssistProcessor. Each query method asks the built-in processors first and the
 * supplied ones second, then combines the answers. Proposals are pooled, reduced to one per
 * display string and ordered by proposalComparator. Context information is concatenated,
 * auto-activation characters are unioned, and the first non-null error message wins. The
 * processors are fixed at construction, and no other state is kept between calls.
 */
package org.ow2.opensuit.plugin.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

public class ProxyProcessor implements IContentAssistProcessor {

   /**
    * Markup-name and attribute-name processors created by the constructor; they are always queried
    * before inheritedProcessors, so their proposals win when display strings clash.
    */
   private final AbstractProcessor[] customProcessors;

   /**
    * The array passed to the constructor, stored without copying; it may be null, and every method
    * checks for that before iterating.
    */
   private final IContentAssistProcessor[] inheritedProcessors;

   /**
    * Proposals whose additional info is null, empty or has no recognised prefix come first,
    * alphabetically by display string. The rest follow by descending rank: "xmlns" (4), "xsi" (3),
    * "&lt;?" (2), "&lt;!" (1).
    */
   final private static Comparator<ICompletionProposal> proposalComparator = new Comparator<ICompletionProposal>() {
      public int compare(ICompletionProposal o1, ICompletionProposal o2) {
         // Any exception is printed and the pair is treated as equal, so sorting continues; one
         // example is a null display string reaching compareTo.
         try {

            int value1 = getValueOf(o1.getAdditionalProposalInfo());
            int value2 = getValueOf(o2.getAdditionalProposalInfo());

            // Example: "xmlns:a" ranks 4 and "xsi:type" ranks 3, so the third branch returns 3 - 4
            // = -1 and the xmlns proposal sorts first; a proposal with no info ranks 0 and
            // precedes both.
            if (value1 == 0 && value2 != 0)
               return -1;
            else if (value1 != 0 && value2 == 0)
               return 1;
            else if (value1 != 0 && value2 != 0)
               return value2 - value1;
            else {
               String text1 = o1.getDisplayString();
               String text2 = o2.getDisplayString();
               return text1.compareTo(text2);
            }

         } catch (Exception e) {
            e.printStackTrace();
            return 0;
         }
      }

      // Returns 0 for any text without one of the four prefixes, which the comparator then treats
      // the same as missing info.
      private int getValueOf(String string) {
         if (string == null || string.equals(""))
            return 0;
         else if (string.startsWith("&lt;!"))
            return 1;
         else if (string.startsWith("&lt;?"))
            return 2;
         else if (string.startsWith("xsi"))
            return 3;
         else if (string.startsWith("xmlns"))
            return 4;
         else
            return 0;
      }
   };

   public ProxyProcessor(IContentAssistProcessor[] processors) {
      this.inheritedProcessors = processors;
      this.customProcessors = new AbstractProcessor[2];
      this.customProcessors[0] = new MarkupNameProcessor();
      this.customProcessors[1] = new AttributeNameProcessor();
   }

   public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
      List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
      for (AbstractProcessor processor : customProcessors) {
         ICompletionProposal[] prop = processor.computeCompletionProposals(viewer, offset);
         if (prop != null)
            proposals.addAll(Arrays.asList(prop));
      }
      if (inheritedProcessors != null) {
         for (IContentAssistProcessor processor : inheritedProcessors) {
            ICompletionProposal[] prop = processor.computeCompletionProposals(viewer, offset);
            if (prop != null)
               proposals.addAll(Arrays.asList(prop));
         }
      }

      // Prune duplicates
      Map<String, ICompletionProposal> noDuplicateProposals = new HashMap<String, ICompletionProposal>();
      // Only the first proposal seen for each display string is kept. Custom processors are
      // collected first, so two "name" proposals collapse to the custom processor's one.
      for (ICompletionProposal proposal : proposals) {
         if (!noDuplicateProposals.containsKey(proposal.getDisplayString())) {
            noDuplicateProposals.put(proposal.getDisplayString(), proposal);
         }
      }

      // HashMap values come back in no fixed order, so the sort below alone sets the final order;
      // prefixed proposals of equal rank stay in that unspecified order.
      proposals = new ArrayList<ICompletionProposal>(noDuplicateProposals.size());
      proposals.addAll(noDuplicateProposals.values());

      Collections.sort(proposals, proposalComparator);
      // Empty input still yields a zero-length array rather than null.
      ICompletionProposal[] result = new ICompletionProposal[proposals.size()];
      return proposals.toArray(result);
   }

   /**
    * Concatenates context information in query order, with no duplicate removal.
    */
   public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
      List<IContextInformation> contexts = new ArrayList<IContextInformation>();
      for (IContentAssistProcessor processor : customProcessors) {
         IContextInformation[] infos = processor.computeContextInformation(viewer, offset);
         if (infos != null)
            contexts.addAll(Arrays.asList(infos));
      }
      if (inheritedProcessors != null) {
         for (IContentAssistProcessor processor : inheritedProcessors) {
            IContextInformation[] infos = processor.computeContextInformation(viewer, offset);
            if (infos != null)
               contexts.addAll(Arrays.asList(infos));
         }
      }
      IContextInformation[] result = new IContextInformation[contexts.size()];
      return contexts.toArray(result);
   }

   /**
    * Returns the union of every processor's trigger characters. A '<' offered by two processors
    * appears once, and the array order follows HashSet iteration, not processor order.
    */
   public char[] getCompletionProposalAutoActivationCharacters() {
      Set<Character> chars = new HashSet<Character>();
      for (IContentAssistProcessor processor : customProcessors) {
         char[] autoChars = processor.getCompletionProposalAutoActivationCharacters();
         if (autoChars != null) {
            for (char c : autoChars) {
               chars.add(c);
            }
         }
      }
      if (inheritedProcessors != null) {
         for (IContentAssistProcessor processor : inheritedProcessors) {
            char[] autoChars = processor.getCompletionProposalAutoActivationCharacters();
            if (autoChars != null) {
               for (char c : autoChars) {
                  chars.add(c);
               }
            }
         }
      }
      char[] result = new char[chars.size()];
      int index = 0;
      for (Character c : chars) {
         result[index++] = c;
      }
      return result;
   }

   public char[] getContextInformationAutoActivationCharacters() {
      Set<Character> chars = new HashSet<Character>();
      for (IContentAssistProcessor processor : customProcessors) {
         char[] autoChars = processor.getContextInformationAutoActivationCharacters();
         if (autoChars != null) {
            for (char c : autoChars) {
               chars.add(c);
            }
         }
      }
      if (inheritedProcessors != null) {
         for (IContentAssistProcessor processor : inheritedProcessors) {
            char[] autoChars = processor.getContextInformationAutoActivationCharacters();
            if (autoChars != null) {
               for (char c : autoChars) {
                  chars.add(c);
               }
            }
         }
      }
      char[] result = new char[chars.size()];
      int index = 0;
      for (Character c : chars) {
         result[index++] = c;
      }
      return result;
   }

   public IContextInformationValidator getContextInformationValidator() {
      return null;
   }

   /**
    * Checks custom processors before inherited ones; null means no processor reported a message.
    */
   public String getErrorMessage() {
      for (IContentAssistProcessor processor : customProcessors) {
         String errorMessage = processor.getErrorMessage();
         if (errorMessage != null)
            return errorMessage;
      }
      if (inheritedProcessors == null)
         return null;
      for (IContentAssistProcessor processor : inheritedProcessors) {
         String errorMessage = processor.getErrorMessage();
         if (errorMessage != null)
            return errorMessage;
      }
      return null;
   }

}
