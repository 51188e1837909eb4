// The JS app. MainActivity unzips it to <dataDir>/admin and ExternalAPI runs it on the JS thread.
// It opens the root page: a navigation bar title over a label.
sys.msgSend({
    reciever: 'com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity',
    method: 'pushFragment',
    argv: {
        animated: false,
        controller: {
            navigationItem: {title: '照护助手', titleColor: '#FFFFFF', backgroundColor: '#2E7D32', tintColor: '#FFFFFF'},
            view: {
                name: 'view',
                attribute: {flexdirection: 'column', justifycontent: 'center', alignitems: 'center'},
                children: [
                    {name: 'label', attribute: {text: '欢迎使用照护助手', fontsize: 18, textcolor: '#333333'}}
                ]
            }
        }
    }
});
