package org.ow2.opensuit.plugin.editor;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.wst.xml.ui.StructuredTextViewerConfigurationXML;

public class OpenSuitXmlEditorConfiguration extends StructuredTextViewerConfigurationXML {
	
	@Override
	protected IContentAssistProcessor[] getContentAssistProcessors(ISourceViewer sourceViewer, String partitionType) {
		System.out.println("CONFIG> viewer: "+sourceViewer);
		IContentAssistProcessor[] superProcessors = super.getContentAssistProcessors(sourceViewer, partitionType);
		// Sized for a null result from the superclass. The Open SUIT processor always comes first,
		// followed by the inherited XML processors; a ProxyProcessor merges their proposals.
		IContentAssistProcessor[] processors = new IContentAssistProcessor[superProcessors==null?1:superProcessors.length+1];
		processors[0] = new OpenSuitContentAssist();
		if ( superProcessors != null && superProcessors.length>0 ) {
			System.arraycopy(superProcessors, 0, processors, 1, superProcessors.length);
		}
		return new IContentAssistProcessor[] { new ProxyProcessor(processors) };
	}
	
}
